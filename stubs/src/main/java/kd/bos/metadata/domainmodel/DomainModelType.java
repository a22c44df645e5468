// Stand-in for the host platform (not the platform itself): the version of the designer's domain model.
package kd.bos.metadata.domainmodel;

public class DomainModelType {
	public static String getVersion() {
		return "1.0";
	}
}
