package drivers.sigfox;

/**
 * A Sigfox device known to the driver: its id, model (e.g. "eccoswitch"), name and the sequence number of its last message.
 */
public class Device {
	private String id;
	private String model;
	private String name;
	/**
	 * -1 means no message has been seen yet.
	 */
	private int lastSeqNumber = -1;

	public Device(String id, String model, String name) {
		this.id = id;
		this.model = model;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLastSeqNumber() {
		return lastSeqNumber;
	}

	public void setLastSeqNumber(int lastSeqNumber) {
		this.lastSeqNumber = lastSeqNumber;
	}
}
