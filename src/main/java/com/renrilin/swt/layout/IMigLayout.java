/*
 * Supplies the three MiG layout strings a MigFormBuilder is built from; SETTINGS is a fixed
 * default with hidemode 3, two wrapped columns, size-grouped rows and empty column constraints.
 */
package com.renrilin.swt.layout;

public interface IMigLayout {

    IMigLayout SETTINGS = new IMigLayout() {

        @Override
        public String getLayout() {
            return "nocache,hidemode 3,wrap 2";
        }

        @Override
        public String getRowContraints() {
            return "sizegroup";
        }

        @Override
        public String getColumnContraints() {
            return "";
        }
    };

    String getLayout();

    String getRowContraints();

    String getColumnContraints();

}
