/*
 * Holds a label array together with a separate used-count field.
 */
package pw.gleb.hybrid;

public final class LabelSlot {
    public Label[] labels;
    public int labelCount;
}
