/*
 * Opens the reader, prints the hex read status and every field from MSG_NAME to MSG_END_DATE, then
 * the getBMP result.
 */
import com.GARRAZO.IDCardReader;

public class ReadCard {

	public static void main(String[] args) {
		IDCardReader reader = new IDCardReader();
		if (!reader.openPort()) {
			System.out.println("port not opened");
			return;
		}
		System.out.println("read: 0x" + Integer.toHexString(reader.read()));
		for (int msgId = IDCardReader.MSG_NAME; msgId <= IDCardReader.MSG_END_DATE; msgId++) {
			System.out.println(msgId + ": " + reader.getResult(msgId));
		}
		// Needs a photo path as args[0].
		System.out.println("getBMP: " + reader.getBMP(args[0]));
		reader.closePort();
	}
}
