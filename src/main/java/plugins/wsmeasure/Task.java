package plugins.wsmeasure;

// This class is used internally only.
//
class Task {
    String taskid;
    String pointer;
    int phase;

    /**
     * The strings are copied, so a null argument throws NullPointerException.
     */
    public Task(String taskid, String pointer, int phase) {
	this.taskid = new String(taskid);
	this.pointer = new String(pointer);
	this.phase = phase;
    }
}
