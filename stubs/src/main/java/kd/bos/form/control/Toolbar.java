// Stand-in for the host platform: a toolbar; its items reach the plug-ins that listen to it.
package kd.bos.form.control;

public class Toolbar extends Control {
}
