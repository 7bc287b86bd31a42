/*
 * Drives the bike code under Robolectric: the Bluetooth picker dialog from enabling the adapter
 * through discovery, picking a device and saving its address, then BikeDeviceBT and USBInterface
 * feeding framed bytes into BikeSensorSystem. Each test writes frames built by Frame into a shadow
 * socket's input feeder or into the shadow accessory file. It then waits on BikeSensorSystem with
 * Host.RunUntil, because values appear only after the reader has handled the bytes. CreateHost
 * runs before each test, and tests that attach a device detach it with SetDevice(null) so the next
 * one starts without one.
 */
package taltarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import taltarix.api.TaltaRixAPI;
import taltarix.bike.BikeSensorSystem;
import taltarix.bike.IBikeDevice;
import taltarix.bike.OutputSensorEvent;
import taltarix.bike.bluetooth.BikeDeviceBT;
import taltarix.bike.bluetooth.BluetoothDialog;
import taltarix.bike.usb.USBInterface;
import taltarix.infrastructure.Messanger;

/**
 * Jobs 12 to 14: the Bluetooth dialog, the bike's frames through BikeSensorSystem, and the USB
 * bike. Robolectric's Bluetooth socket and USB accessory play the bike.
 */
@RunWith(RobolectricTestRunner.class)
public class BikeTest
{
	/**
	 * One fixed address plays the bike in every Bluetooth test: the dialog must save it, the
	 * saved-address test seeds it, and direct connections dial it.
	 */
	private static final String BIKE_ADDRESS = "00:11:22:33:44:55";
	/**
	 * A plain activity rebuilt before each test and handed to TaltaRixAPI, giving the code under
	 * test a host context and the preferences the saved-address test writes into.
	 */
	private Activity m_pkHost = null;

	/**
	 * Each test starts from the same host, a prepared BluetoothDialog and button layout 0; the
	 * button assertions below expect layout 0 unless they set another.
	 */
	@Before
	public void CreateHost()
	{
		m_pkHost = Robolectric.buildActivity(Activity.class).setup().get();
		TaltaRixAPI.OnCreate(m_pkHost, m_pkHost, null);
		BluetoothDialog.Prepare();
		BikeSensorSystem.SetButtonLayout(0);
	}

	/**
	 * Wraps the given values between a leading 0x80 and a trailing 0xFA, cutting each value to a
	 * byte; Frame(0x41, 10) gives the four bytes 80 41 0A FA, and Frame() gives only the two outer
	 * bytes.
	 */
	private static byte[] Frame(int... ariByte)
	{
		byte[] arbtFrame = new byte[ariByte.length + 2];
		arbtFrame[0] = (byte)0x80;
		for (int i = 0; i < ariByte.length; i++)
			arbtFrame[i + 1] = (byte)ariByte[i];
		arbtFrame[arbtFrame.length - 1] = (byte)0xFA;
		return arbtFrame;
	}

	/**
	 * Reads the private m_pkSocket field by reflection to reach the shadow socket's streams; it
	 * returns whatever socket the device holds at the time of the call, which is how the reconnect
	 * test sees a new one, and renaming the field breaks every caller.
	 */
	private static BluetoothSocket SocketOf(BikeDeviceBT pkDevice) throws Exception
	{
		Field pkField = BikeDeviceBT.class.getDeclaredField("m_pkSocket");
		pkField.setAccessible(true);
		return (BluetoothSocket)pkField.get(pkDevice);
	}

	/**
	 * Imitates a scan result by broadcasting ACTION_FOUND with a shadow device that carries the
	 * given address and name.
	 */
	private static void Found(String szAddress, String szName)
	{
		BluetoothDevice pkDevice = ShadowBluetoothDevice.newInstance(szAddress);
		shadowOf(pkDevice).setName(szName);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pkDevice));
	}

	/**
	 * Takes events from BikeSensorSystem until GetEvent returns one whose m_bValid is false,
	 * keeping only sampling events as {sensor ID, value} pairs; since it empties the queue,
	 * calling it and ignoring the result discards earlier events.
	 */
	private static List<int[]> Buttons()
	{
		List<int[]> listEvent = new ArrayList<int[]>();
		for (OutputSensorEvent pkEvent = BikeSensorSystem.GetEvent(0); pkEvent.m_bValid; pkEvent = BikeSensorSystem.GetEvent(0))
			if (IBikeDevice.ESensorEventID.eSE_Sampling.ordinal() == pkEvent.m_eEventID)
				listEvent.add(new int[] {pkEvent.m_eSensorID, pkEvent.m_iValue});
		return listEvent;
	}

	@Test
	public void dialogTurnsBluetoothOnFindsThePickedBikeAndConnects() throws Exception
	{
		BluetoothAdapter pkAdapter = BluetoothAdapter.getDefaultAdapter();
		// With Bluetooth off, the dialog opens on the flipper's first page, child 0.
		shadowOf(pkAdapter).setEnabled(false);
		ActivityController<BluetoothDialog> pkController = Robolectric.buildActivity(BluetoothDialog.class).setup();
		BluetoothDialog pkDialog = pkController.get();
		ViewFlipper pkFlipper = (ViewFlipper)Host.Find(pkDialog, "libbtandroid_view_switcher");
		assertEquals(0, pkFlipper.getDisplayedChild());

		// The user grants Bluetooth; no device was used before, so discovery follows.
		Host.Find(pkDialog, "libbtandroid_btn_open").performClick();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(pkDialog).getNextStartedActivity().getAction());
		shadowOf(pkAdapter).setEnabled(true);
		// Pausing before the result is delivered and resuming after it mirrors coming back from
		// the system's enable prompt.
		pkController.pause();
		shadowOf(pkDialog).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_OK, null);
		pkController.resume();
		assertTrue(Host.RunUntil(() -> pkAdapter.isDiscovering(), 2000));

		Found("66:77:88:99:AA:BB", "Printer");
		Found(BIKE_ADDRESS, "moLo Bike 01");
		// Only after ACTION_DISCOVERY_FINISHED does the dialog switch to its list page, child 3;
		// of the two devices found only the bike is listed, so the count is 1.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		Host.Run(100);
		ListView pkList = (ListView)Host.Find(pkDialog, "libbtandroid_device_list");
		assertEquals(3, pkFlipper.getDisplayedChild());
		assertEquals(1, pkList.getAdapter().getCount());

		shadowOf(pkList).populateItems();
		// populateItems lays out the list's rows so getChildAt(0) returns a real row for
		// performItemClick.
		pkList.performItemClick(pkList.getChildAt(0), 0, 0);
		assertTrue(Host.RunUntil(() -> pkDialog.isFinishing(), 3000));
		// Result code 3 is what the dialog returns once the picked bike is connected, and the
		// address is stored under DeviceAddr in BikePref for the next launch.
		assertEquals(3, shadowOf(pkDialog).getResultCode());
		assertEquals(BIKE_ADDRESS, pkDialog.getSharedPreferences("BikePref", Context.MODE_PRIVATE).getString("DeviceAddr", ""));

		BikeDeviceBT pkBike = BluetoothDialog.GetDevice();
		BikeSensorSystem.SetDevice(pkBike);
		// Bytes written to the input feeder reach the bike's socket input stream as if the bike
		// had sent them: a speed frame, then an ID frame.
		OutputStream pkRadio = shadowOf(SocketOf(pkBike)).getInputStreamFeeder();
		pkRadio.write(Frame(0x50, 0x01, 0x02));
		pkRadio.write(Frame(0x4D, 'B', 'K', '1'));
		pkRadio.flush();
		// The ID frame comes last, so once the ID is read the speed frame before it has been
		// handled too; the speed check relies on that and does not wait.
		assertTrue(Host.RunUntil(() -> "BK1".equals(BikeSensorSystem.GetBikeID()), 2000));
		assertEquals(130, BikeSensorSystem.GetSpeedValue());
		BikeSensorSystem.SetDevice(null);
	}

	@Test
	public void noAdapterOrARefusalFinishesWithThirteen() throws Exception
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ActivityController<BluetoothDialog> pkController = Robolectric.buildActivity(BluetoothDialog.class).setup();
		Host.Find(pkController.get(), "libbtandroid_btn_open").performClick();
		pkController.pause();
		shadowOf(pkController.get()).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_CANCELED, null);
		pkController.resume();
		assertTrue(pkController.get().isFinishing());
		assertEquals(13, shadowOf(pkController.get()).getResultCode());

		// Prepare is called again before a second dialog in the same test, as CreateHost does
		// before the first.
		BluetoothDialog.Prepare();
		// With no adapter reported, the dialog finishes during setup without any click, again with
		// result 13; the flag is set back to true afterwards because it is a static setting of the
		// shadow.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BluetoothDialog pkDialog = Robolectric.buildActivity(BluetoothDialog.class).setup().get();
		assertTrue(pkDialog.isFinishing());
		assertEquals(13, shadowOf(pkDialog).getResultCode());
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
	}

	@Test
	public void dialogConnectsTheLastBikeWithoutDiscovery() throws Exception
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Seeding the address that a successful earlier pick would have saved makes the dialog
		// connect to it directly, and the adapter never starts discovery.
		m_pkHost.getSharedPreferences("BikePref", Context.MODE_PRIVATE).edit().putString("DeviceAddr", BIKE_ADDRESS).commit();
		BluetoothDialog pkDialog = Robolectric.buildActivity(BluetoothDialog.class).setup().get();
		assertTrue(Host.RunUntil(() -> pkDialog.isFinishing(), 3000));
		assertEquals(3, shadowOf(pkDialog).getResultCode());
		assertEquals(BIKE_ADDRESS, BluetoothDialog.GetDevice().GetDeviceAddress());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}

	@Test
	public void aBikeSilentForThirtySecondsIsReconnected() throws Exception
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BikeDeviceBT pkBike = new BikeDeviceBT();
		pkBike.InitDevice();
		pkBike.ConnectRemoteDevice(BIKE_ADDRESS);
		// The connection is made without the dialog, and IsConnected is polled rather than checked
		// once.
		assertTrue(Host.RunUntil(() -> pkBike.IsConnected(), 2000));
		// Kept to compare against the socket the device holds after the reconnect.
		BluetoothSocket pkFirst = SocketOf(pkBike);
		OutputStream pkRadio = shadowOf(pkFirst).getInputStreamFeeder();
		// The line carries bytes but no frame, so the reader can stop when asked to.
		Thread pkNoise = new Thread(() -> {
			try
			{
				while (true)
				{
					pkRadio.write(0);
					Thread.sleep(100);
				}
			}
			catch (Exception e)
			{
			}
		});
		// The loop only ends by an exception: interrupt() at the end of the test makes sleep
		// throw, and the empty catch ends the thread.
		pkNoise.start();
		BikeSensorSystem.SetDevice(pkBike);
		// Advances the main looper's clock by 31 seconds, just past the 30 seconds of silence in
		// the test's name; zero bytes keep arriving but no frame does, so no event is queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertFalse(BikeSensorSystem.GetEvent(0).m_bValid);
		// The device must come back to eBS_Connected, and assertNotSame proves it did so on a new
		// socket.
		assertTrue(Host.RunUntil(() -> BikeDeviceBT.EBTStatus.eBS_Connected == pkBike.GetDeviceEnumStatus(), 3000));
		assertNotSame(pkFirst, SocketOf(pkBike));
		pkNoise.interrupt();
		BikeSensorSystem.SetDevice(null);
	}

	@Test
	public void framesSplitAcrossReadsGiveTurnSpeedAcknowledgedIDAndMappedButtons() throws Exception
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BikeDeviceBT pkBike = new BikeDeviceBT();
		pkBike.InitDevice();
		// An empty address fails at once with false and eBS_ConnectFailed, and so does a real
		// address while Bluetooth is off.
		assertTrue(!pkBike.ConnectRemoteDevice("") && BikeDeviceBT.EBTStatus.eBS_ConnectFailed == pkBike.GetDeviceEnumStatus());
		// Bluetooth turned off before the socket is made.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertTrue(!pkBike.ConnectRemoteDevice(BIKE_ADDRESS) && BikeDeviceBT.EBTStatus.eBS_ConnectFailed == pkBike.GetDeviceEnumStatus());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		pkBike.ConnectRemoteDevice(BIKE_ADDRESS);
		assertTrue(Host.RunUntil(() -> pkBike.IsConnected(), 2000));
		BikeSensorSystem.SetDevice(pkBike);
		BluetoothSocket pkSocket = SocketOf(pkBike);
		OutputStream pkRadio = shadowOf(pkSocket).getInputStreamFeeder();
		InputStream pkSent = shadowOf(pkSocket).getOutputStreamSink();

		byte[] arbtTurns = new byte[0];
		for (int iTurn : new int[] {10, 11, 13})
			arbtTurns = Concat(arbtTurns, Frame(0x41, iTurn));
		// Each turn frame is four bytes, so the first five bytes are the whole first frame plus
		// the 0x80 of the second; the pause lets the reader take that part before the rest
		// arrives, so the second frame must be rebuilt across two reads.
		pkRadio.write(arbtTurns, 0, 5);
		pkRadio.flush();
		Host.Run(200);
		pkRadio.write(arbtTurns, 5, arbtTurns.length - 5);
		pkRadio.write(Frame(0x4D, 'B', 'K', '2'));
		pkRadio.flush();
		assertTrue(Host.RunUntil(() -> "BK2".equals(BikeSensorSystem.GetBikeID()), 2000));
		// Turn frames carrying 10, 11 and 13 leave GetTurnValue at 11.
		assertEquals(11, BikeSensorSystem.GetTurnValue());
		// An empty frame after the ID is skipped and the reader goes on.
		pkRadio.write(Frame());
		pkRadio.write(Frame(0x50, 0x05));
		pkRadio.flush();
		assertTrue(Host.RunUntil(() -> 5 == BikeSensorSystem.GetSpeedValue(), 2000));

		// The device writes three 0x51 query frames, then three 'M' frames that acknowledge the
		// ID, five bytes each; readFully waits until all 30 bytes have come out of the socket's
		// output sink.
		byte[] arbtQuery = Frame(0x51, 0x51, 0x51);
		byte[] arbtAck = Frame('M', 'M', 'M');
		byte[] arbtSent = new byte[30];
		new DataInputStream(pkSent).readFully(arbtSent);
		assertArrayEquals(Concat(arbtQuery, arbtQuery, arbtQuery), Arrays.copyOf(arbtSent, 15));
		assertArrayEquals(Concat(arbtAck, arbtAck, arbtAck), Arrays.copyOfRange(arbtSent, 15, 30));

		// Button 1 pressed and released: layout 0 reports it as button 2, layout 1 as button 1.
		int iButton1 = IBikeDevice.ESensorID.eSID_Button1.GetValue();
		int iButton2 = IBikeDevice.ESensorID.eSID_Button2.GetValue();
		// Discards the events queued by the earlier frames so only the button frames below are
		// counted.
		Buttons();
		// The first data byte carries button 1: one frame pressed, the next released, giving a
		// press event and then a release event.
		pkRadio.write(Frame(0x58, 1, 0, 0, 0, 0, 0, 0, 0));
		pkRadio.write(Frame(0x58, 0, 0, 0, 0, 0, 0, 0, 0));
		pkRadio.flush();
		Host.Run(300);
		List<int[]> listLayout0 = Buttons();
		assertEquals(2, listLayout0.size());
		assertArrayEquals(new int[] {iButton2, 1}, listLayout0.get(0));
		assertArrayEquals(new int[] {iButton2, 0}, listLayout0.get(1));

		BikeSensorSystem.SetButtonLayout(1);
		// Two identical pressed frames give one event, so only a change of state is reported, and
		// layout 1 reports button 1 as button 1.
		pkRadio.write(Frame(0x58, 1, 0, 0, 0, 0, 0, 0, 0));
		pkRadio.write(Frame(0x58, 1, 0, 0, 0, 0, 0, 0, 0));
		pkRadio.flush();
		Host.Run(300);
		List<int[]> listLayout1 = Buttons();
		assertEquals(1, listLayout1.size());
		assertArrayEquals(new int[] {iButton1, 1}, listLayout1.get(0));
		BikeSensorSystem.SetDevice(null);
	}

	/**
	 * Joins the byte arrays in order; used both to build streams of several frames and to build
	 * the expected bytes.
	 */
	private static byte[] Concat(byte[]... ararbtPart)
	{
		ByteArrayOutputStream pkOut = new ByteArrayOutputStream();
		for (byte[] arbtPart : ararbtPart)
			pkOut.write(arbtPart, 0, arbtPart.length);
		return pkOut.toByteArray();
	}

	@Test
	public void usbAccessoryConnectsAndReportsTheBikeOrFailsWithoutOne() throws Exception
	{
		Host.BindServices();
		List<Integer> listMessage = new ArrayList<Integer>();
		// Records every message number the interfaces post, in arrival order.
		Messanger pkMessanger = new Messanger((iMessageNo, pkObj) -> listMessage.add(iMessageNo));

		// With no accessory attached, StartResumeAccessory leads to message 17; DestroyAccessory
		// releases this interface before the attached case is tried.
		USBInterface pkNoAccessory = new USBInterface(m_pkHost, pkMessanger);
		pkNoAccessory.StartResumeAccessory();
		assertTrue(Host.RunUntil(() -> listMessage.contains(17), 2000));
		pkNoAccessory.DestroyAccessory();

		// Robolectric's accessory is one file for both directions: the bike's frames fill the
		// first read of 300 bytes, the three acknowledgements land right after them, and a
		// button frame follows.
		File pkAccessory = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
		// The five frames take 4 + 4 + 4 + 4 + 6 = 22 bytes, and copyOf pads them with 278 zeros
		// to exactly 300.
		byte[] arbtFirstRead = Arrays.copyOf(Concat(Frame(0x41, 9), Frame(0x41, 9), Frame(0x41, 9), Frame(0x50, 0x07), Frame(0x4D, 'U', 'S', 'B')), 300);
		// The 15 zero bytes at offsets 300 to 314 are where the three five-byte acknowledgements
		// get written, so the button frame starts at 315.
		Files.write(pkAccessory.toPath(), Concat(arbtFirstRead, new byte[15], Frame(0x58, 0, 0, 1, 0, 0, 0, 0, 0)));
		UsbManager pkUsbManager = (UsbManager)m_pkHost.getSystemService(Context.USB_SERVICE);
		shadowOf(pkUsbManager).setAttachedUsbAccessory(Shadow.newInstanceOf(UsbAccessory.class));

		USBInterface pkUSB = new USBInterface(m_pkHost, pkMessanger);
		pkUSB.StartResumeAccessory();
		// With Robolectric's UsbManager now reporting an attached accessory, this interface posts
		// message 16 instead.
		assertTrue(Host.RunUntil(() -> listMessage.contains(16), 2000));
		BikeSensorSystem.SetDevice(pkUSB.GetBikeDeviceUSB());
		assertTrue(Host.RunUntil(() -> "USB".equals(BikeSensorSystem.GetBikeID()), 2000));
		assertEquals(9, BikeSensorSystem.GetTurnValue());
		assertEquals(7, BikeSensorSystem.GetSpeedValue());
		// A one-element array lets the lambda keep the event it polled, since a lambda can only
		// capture effectively final locals.
		OutputSensorEvent[] arpkPress = new OutputSensorEvent[1];
		assertTrue(Host.RunUntil(() -> IBikeDevice.ESensorEventID.eSE_Sampling.ordinal() == (arpkPress[0] = BikeSensorSystem.GetEvent(0)).m_eEventID, 2000));
		// Button 3 pressed, reported as button 4 by layout 0.
		assertEquals(IBikeDevice.ESensorID.eSID_Button4.GetValue(), arpkPress[0].m_eSensorID);
		assertEquals(1, arpkPress[0].m_iValue);
		byte[] arbtAck = Frame('M', 'M', 'M');
		// Bytes 300 to 314 of the file must now hold the three acknowledgements written over the
		// zeros.
		assertArrayEquals(Concat(arbtAck, arbtAck, arbtAck), Arrays.copyOfRange(Files.readAllBytes(pkAccessory.toPath()), 300, 315));
		BikeSensorSystem.SetDevice(null);
		pkUSB.DestroyAccessory();
	}
}
