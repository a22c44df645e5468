// Stand-in for the host platform (not the platform itself): the status a form is opened in.
package kd.bos.bill;

public enum OperationStatus {
	ADDNEW, EDIT, VIEW
}
