// Stand-in for the host platform: a list of tips to show together.
package kd.bos.entity;

public class Tips {
}
