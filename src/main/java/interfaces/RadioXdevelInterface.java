package interfaces;

import app.interfaces.RadioTelveniaInterface;

/** The host activity interface under its other name: the same members as RadioTelveniaInterface. */
public interface RadioXdevelInterface extends RadioTelveniaInterface {
}
