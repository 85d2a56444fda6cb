/*
 * A dashboard button value built fluently: withType creates the builder with the type, value and
 * label set the other fields, and build returns the item.
 */
package app.models;

import java.io.Serializable;

/**
 * A button of the media dashboard: type names the action ("facebook", "whatsapp", "selfie"...),
 * value must be non-empty for the button to show, label is its text.
 */
public class DashboardButtonItem implements Serializable {

	public String type;
	public String value;
	public String label;

	public static class DashboardButtonBuilder {

		private final DashboardButtonItem item = new DashboardButtonItem();

		public static DashboardButtonBuilder withType(String type) {
			DashboardButtonBuilder builder = new DashboardButtonBuilder();
			builder.item.type = type;
			return builder;
		}

		public DashboardButtonBuilder value(String value) {
			item.value = value;
			return this;
		}

		public DashboardButtonBuilder label(String label) {
			item.label = label;
			return this;
		}

		/**
		 * Returns the same instance every time, so builder calls made after build change the item
		 * already handed out.
		 */
		public DashboardButtonItem build() {
			return item;
		}
	}
}
