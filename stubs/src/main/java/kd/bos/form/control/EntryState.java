// Stand-in for the host platform (not the platform itself):  the focus and selection of a grid.
package kd.bos.form.control;

public class EntryState {
	private final AbstractGrid grid;
	private int focusRow = -1;
	private int[] selectedRows = new int[0];

	EntryState(AbstractGrid grid) {
		this.grid = grid;
	}

	public int getFocusRow() {
		return focusRow;
	}

	public void setFocusRow(int focusRow) {
		this.focusRow = focusRow;
		grid.setState("focusRow", focusRow);
	}

	public int[] getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(int[] selectedRows) {
		this.selectedRows = selectedRows;
	}
}
