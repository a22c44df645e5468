// Stand-in for the host platform (not the platform itself): a piece of design metadata.
package kd.bos.metadata;

public abstract class AbstractMetadata {
}
