/*
 * Empty holder class with a public no-argument constructor and no members.
 */
package vn.calvoria.flutterdownloader;

public final class ResourceIdsAttr {
    public ResourceIdsAttr() {
    }
}
