// Stand-in for the host platform (not the platform itself):  a button.
package kd.bos.form.control;

public class Button extends Control {
}
