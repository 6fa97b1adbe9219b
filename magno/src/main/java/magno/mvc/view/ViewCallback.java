/*
 * Declares no methods, so any class can implement it as a tag.
 */
package magno.mvc.view;

public interface ViewCallback {
    
}
