// Stand-in for the host platform (not the platform itself):  the grid of an entry.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
}
