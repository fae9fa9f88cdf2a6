/*
 * Demo that wires a one-property model to a text box through FormFieldText. Change sets the name
 * to increasing counter strings, and Revert resets the counter and restores the box to the last
 * model value.
 */
package com.renrilin.swt.form;

import com.renrilin.mvc.ObservableModel;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.MigFormBuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

public class MVCExample {

	private static class Model extends ObservableModel {

		private String name;

		public enum Properties {
			NAME
		};

		public void setName(String name) {
			String before = this.name;
			this.name = name;
			// The enum's toString() is "NAME", matching the property.name() key used to register
			// the FormField.
			firePropertyChange(Properties.NAME.toString(), before, this.name);
		}

		public String getName() {
			return name;
		}
	}

	private static class View extends AppComposite {

		private int count = 0;

		private final Text nameText;

		private final FormFieldText name;

		public View(AppComposite parent, final Model model) {
			super(parent);

			MigFormBuilder form = new MigFormBuilder(this, null);

			// NAME
			form.createLabel("!Name:");
			nameText = form.createTextInput();

			// Registered before main calls setName("Robin"), so that first value reaches the box.
			name = new FormFieldText(nameText, model, Model.Properties.NAME);

			Button revert = form.createButton("!Revert");
			revert.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					count = 0;
					name.revert();
				}
			});

			Button update = form.createButton("!Change");
			update.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Sets "0", "1" and so on with each press; the box follows only if the user
					// has not edited it since the last change.
					model.setName("" + count++);
				}
			});
		}
	}

	public static void main(String[] args) {
		AppComposite app = AppComposite.createApp();
		Model model = new Model();
		new View(app, model);
		model.setName("Robin");
		app.getShell().setSize(400, 300);
		app.run();
	}
}
