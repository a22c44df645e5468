// Stand-in for the host platform (not the platform itself): an exported bill type: a file name and its lines of SQL.
package kd.bos.servicehelper.billtype.entity;

import java.util.List;

public class BillTypeFile {
	private final String fileName;
	private final List<String> fileContent;

	public BillTypeFile(String fileName, List<String> fileContent) {
		this.fileName = fileName;
		this.fileContent = fileContent;
	}

	public String getFileName() {
		return fileName;
	}

	public List<String> getFileContent() {
		return fileContent;
	}
}
