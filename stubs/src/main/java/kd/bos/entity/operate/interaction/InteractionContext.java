// Stand-in for the host platform: the questions an operation puts to the user before it goes on.
package kd.bos.entity.operate.interaction;

public class InteractionContext {
    private String simpleMessage;

    public String getSimpleMessage() {
        return simpleMessage;
    }

    public void setSimpleMessage(String simpleMessage) {
        this.simpleMessage = simpleMessage;
    }
}
