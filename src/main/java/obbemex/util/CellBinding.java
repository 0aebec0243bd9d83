/*
 * Pairs a display text with a cell reference. toString returns the text, so a binding shows its
 * name wherever it is rendered as a string. loadValues overwrites each name with the
 * localization's translation of its reference and skips null arrays.
 */
package obbemex.util;

import obbemex.backend.Localization;

/**
 * Binds a localized text (name) to a unique cell reference (cellRef).
 */

public class CellBinding {

    public String name;
    public String cellRef;

    public CellBinding(String name, String cellRef) {
        this.name = name;
        this.cellRef = cellRef;
    }

    /**
     * Sums the lengths first to size the result, then copies the refs in argument order, so arrays
     * of 2 and 3 bindings give 5 refs.
     */
    public static String[] getCellRefs(CellBinding[]... binds) {

        int size = 0;
        for (CellBinding[] bind : binds)
            size += bind.length;

        int counter = 0;
        String[] result = new String[size];
        for (CellBinding[] bind : binds)
            for (CellBinding cb : bind) {
                result[counter] = cb.cellRef;
                counter++;
            }

        return result;
    }

    public static void loadValues(Localization localization, CellBinding[]... cols) {
        for (CellBinding[] col : cols)
            if(col != null)
	            for (CellBinding cb : col)
	                cb.setName(localization.translate(cb.cellRef));
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
