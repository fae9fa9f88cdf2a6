/*
 * Collects MiG layout settings through chained setters and turns them into the strings IMigLayout
 * asks for. Column and row constraints are returned exactly as stored, and are null if never set.
 * getLayout joins the set options after "nocache", and compact and nomargins fill in zero gap and
 * zero insets.
 */
package com.renrilin.swt.layout;

public class MigLayout implements IMigLayout {
    private String columns;
    private String rows;
    private String hidemode;
    private String spacing;
    private String margins;
    private String wrap;

    public MigLayout columnContraints(String columns) {
        this.columns = columns;
        return this;
    }

    @Override
    public String getColumnContraints() {
        // Returns null when columnContraints was never called.
        return columns;
    }

    public MigLayout rowContraints(String rows) {
        this.rows = rows;
        return this;
    }

    @Override
    public String getRowContraints() {
        return rows;
    }

    public MigLayout hidemode(String hidemode) {
        this.hidemode = hidemode;
        return this;
    }

    public String getHidemode() {
        return hidemode;
    }

    public MigLayout spacing(String spacing) {
        this.spacing = spacing;
        return this;
    }

    public String getSpacing() {
        return spacing;
    }

    public MigLayout margins(String margins) {
        this.margins = margins;
        return this;
    }

    public String getMargins() {
        return margins;
    }


    /**
     * Sets the wrap count, not the column constraints; for example columns("3") makes getLayout
     * include ",wrap 3".
     */
    public MigLayout columns(String columns){
        wrap = columns;
        return this;
    }

    public MigLayout wrap(String wrap){
        this.wrap = wrap;
        return this;
    }

    public String getWrap(){
        return wrap;
    }

    @Override
    public String getLayout() {
        // Each field is formatted as is, and a field never set is left out. For
        // example, compact(), wrap("2") and hidemode("3") give "nocache,hidemode 3,gap 0px
        // 0px,wrap 2,insets 0px 0px 0px 0px".
        StringBuilder layout = new StringBuilder("nocache");
        if (hidemode != null) layout.append(",hidemode ").append(hidemode);
        if (spacing != null) layout.append(",gap ").append(spacing);
        if (wrap != null) layout.append(",wrap ").append(wrap);
        if (margins != null) layout.append(",insets ").append(margins);
        return layout.toString();
    }

    /**
     * Zero gaps and zero insets, so controls touch each other and the composite's edges.
     */
    public MigLayout compact() {
        this.margins = "0px 0px 0px 0px";
        this.spacing = "0px 0px";
        return this;
    }

    public MigLayout nomargins(){
        // Clears only the insets and leaves any gap setting unchanged.
        margins = "0px 0px 0px 0px";
        return this;
    }
}
