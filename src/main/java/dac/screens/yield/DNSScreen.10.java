package dac.screens.yield;
import com.maguire.gg.common.DeviceState;
import com.maguire.gg.common.XCMode;
import dac.awt.KeyCell;
import dac.awt.StatusCell;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseMethod;
import dac.data.ResponseKey;
import dac.remote.ServerConnection;
import dac.screens.EventMonitor;
import dac.screens.G2Client;
import dac.screens.Screen;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;

public class DNSScreen extends JInternalFrame implements Screen, ActionListener, MouseListener,
		KeypadDisplayPanel.Listener, MessageBoxPanel.Listener {
	private ServerConnection connection;
	private EventMonitor eventMonitor;
	private XCField[] layerOffsetFields;
	private int wtUnit;
	private final ArrayList<LineDevice> lineDevices;
	private NumberFormat nf2;
	private double trimPct;
	private int trimPrimaryId = -1;
	
	/**
	 * Yield modes X and T never open the throughput editor, and mode D opens it only when
	 * useThroughputEditor is false.
	 */
	private void clickLayerThroughput(short deviceId, XCMode xcMode, boolean useThroughputEditor) {
		if (xcMode == XCMode.YIELD_X || xcMode == XCMode.YIELD_T) {
			return;
		} else if (xcMode == XCMode.YIELD_D && useThroughputEditor) {
			return;
		}
		long[] throughputs = new long[lineDevices.size()];
		short[] devices = new short[lineDevices.size()];
		boolean[] selectable = new boolean[lineDevices.size()];
		int selectedIndex = -1;
		for (int i = 0; i < lineDevices.size(); i++) {
			LineDevice curDevice = lineDevices.get(i);
			devices[i] = curDevice.getId();
			throughputs[i] = curDevice.getThruput();
			// A device is selectable unless its XC state is 2, or its XC state is 0 and its color
			// is 2.
			if (curDevice.getXCState() == 0 && curDevice.getColor() == 2) {
				selectable[i] = false;
			} else {
				if (curDevice.getXCState() != 2) {
					selectable[i] = true;
					// selectedIndex is set only for a selectable device, so clicking a
					// non-selectable or unknown device opens no editor.
					if (deviceId == curDevice.getId()) {
						selectedIndex = i;
					}
				} else {
					selectable[i] = false;
				}
			}
		}
		if (selectedIndex < 0) {
			return;
		}
		boolean unlockAllow = !allDevicesLocked();
		ThruputControl thruputControl = new ThruputControl(devices,
				lineDevices.size(), selectable, wtUnit, unlockAllow);
		thruputControl.setListener(new ThruputControl.Listener() {
			public void applyThroughputs(List<DownloadValue> downloads) {
				dismissEditor(thruputControl);
				sendThroughputs(downloads);
			}

			public void applyThroughputsAndLocks(List<DownloadValue> downloads,
                    boolean[] locks) {
				dismissEditor(thruputControl);
				sendThroughputsAndLocks(downloads, locks);
			}

			public void cancelEditor() {
				dismissEditor(thruputControl);
			}
		});
		// The dialog grows 40 pixels in height once the line reaches six devices and again when it
		// has more than six.
		if (lineDevices.size() < 6) {
			thruputControl.setSize(540, 322);
		} else if (lineDevices.size() == 6) {
			thruputControl.setSize(540, 362);
		} else {
			thruputControl.setSize(540, 402);
		}
		centerDialog(thruputControl);
		thruputControl.updateThruputs(throughputs, selectedIndex);
	}

	private void applyLayerOffsets(final LineDevice ld, final List<DownloadValue> layerOffsets) {
		// Entries before ld's own id go into ld's per-id offsets. ld's own entry sets its main
		// offset, is removed from the list, and ends the loop. Entries after it are not stored on
		// ld, but they stay in the list.
		Iterator<DownloadValue> iter = layerOffsets.iterator();
		while (iter.hasNext()) {
			DownloadValue offset = iter.next();
			int val = offset.getValue().intValue();
			if (offset.getId() == ld.getId()) {
				ld.setLayerOffset(val);
				iter.remove();
				break;
			}
			ld.setLayerOffset(offset.getId(), val);
		}
		int index = findDeviceIndex(ld);
		if (index >= 0) {
			// Offsets are held in hundredths, so 125 is shown as 1.25.
			layerOffsetFields[index].setText(nf2.format(ld
					.getLayerOffset() / 100.0));
		}
		try {
			String recId = getEventId();
			JLabel valueLabel;
			if (!connection.server.sendParameter(connection.clientId, ld
					.getId(), "XOF", ld.getLayerOffset(), recId)) {
				showMessageBox(getMsg("Error"), getMsg("Failed to update XOF value"), getMsg("OK"));
			} else {
				valueLabel = new JLabel(nf2.format(ld.getLayerOffset() / 100.0));
				// A monitor row is added only when the server accepts the value.
				eventMonitor.addRow(new KeyCell(new ResponseKey(recId,
						6)), new JLabel("XOF"), valueLabel,
						new JLabel("" + ld.getId()),
						new StatusCell());
			}
		} catch (RemoteException e) {
			System.err.println("(DNSScreen:applyLayerOffsets)");
			e.printStackTrace();
		}
		// Whatever is left after ld's own entry is removed goes out as one batch. Skipping an
		// empty list avoids a server call with zero devices.
		if (!layerOffsets.isEmpty()) {
			sendMGFOffsets(layerOffsets);
		}
	}

	private void sendMGFOffsets(List<DownloadValue> mgfOffsets) {
		short[] offsetDevices = new short[mgfOffsets.size()];
		int[] offsetValues = new int[mgfOffsets.size()];
		for (int i = 0; i < mgfOffsets.size(); i++) {
			DownloadValue curValue = mgfOffsets.get(i);
			offsetDevices[i] = curValue.getId();
			offsetValues[i] = curValue.getValue().intValue();
		}
		try {
			String branch = getSelectedLineName();
			// There is one event id per device, kept parallel to offsetDevices so each monitor row
			// matches its value.
			String[] recIds = new String[offsetDevices.length];
			for (int i = 0; i < recIds.length; i++) {
				recIds[i] = getEventId();
			}
			if (!connection.server.sendLayerOffsets(connection.clientId, branch,
					offsetDevices, offsetValues, recIds)) {
				showMessageBox(getMsg("Error"), getMsg("Failed to send Offset(s)"),
						getMsg("OK"));
			} else {
				for (int i = 0; i < offsetDevices.length; i++) {
					eventMonitor.addRow(new KeyCell(new ResponseKey(
							recIds[i], 9)), new JLabel(
							"Offset"), new JLabel(nf2
							.format(offsetValues[i] / 100.0)), new JLabel(""
							+ offsetDevices[i]), new StatusCell());
				}
			}
		} catch (RemoteException e) {
			System.err.println("(DNSScreen:applyLayerOffsets)");
			e.printStackTrace();
		}
	}

	private void clickLayerOffset(short deviceId) {
		final LineDevice ld = findDevice(deviceId);
		if (ld == null) {
			return;
		}
		short[] offsetDevices;
        int[] offsets;
        boolean[] online;
		// Without MGF, the editor lists only this device. With MGF, it lists every device in its
		// MGF list.
		if (!ld.hasMGF()) {
			offsetDevices = new short[1];
			offsets = new int[1];
			online = new boolean[1];
			offsetDevices[0] = ld.getId();
			offsets[0] = ld.getLayerOffset();
			online[0] = (ld.getState() == DeviceState.ON_LINE);
		} else {
			List<LineDevice> mgfList = ld.getMGFList();
			offsetDevices = new short[mgfList.size()];
			offsets = new int[mgfList.size()];
			online = new boolean[mgfList.size()];
			for (int i = 0; i < mgfList.size(); i++) {
				LineDevice mgfDev = mgfList.get(i);
				offsetDevices[i] = mgfDev.getId();
				offsets[i] = mgfDev.getLayerOffset();
				online[i] = (mgfDev.getState() == DeviceState.ON_LINE);
			}
		}
		final LayerOffsetEditor offsetEditor = new LayerOffsetEditor(
				offsetDevices, offsets, online);
		offsetEditor.setListener(new LayerOffsetEditor.Listener() {
			public void applyOffsets(List<DownloadValue> offsets) {
				dismissEditor(offsetEditor);
				applyLayerOffsets(ld, offsets);
			}

			public void cancelEditor() {
				dismissEditor(offsetEditor);
			}
		});
		if (lineDevices.size() < 6) {
			offsetEditor.setSize(540, 362);
		} else if (lineDevices.size() == 6) {
			offsetEditor.setSize(540, 402);
		} else {
			offsetEditor.setSize(540, 442);
		}
		centerDialog(offsetEditor);
		offsetEditor.initOffsets();
	}

	private boolean isLayerOffsetSelectable(short deviceId) {
		LineDevice dev = findDevice(deviceId);
		if (dev != null && dev.canSendOffset()) {
			return true;
		}
		return false;
	}

	private void sendTrimPercent(double pct, int primaryId) {
		// A non-positive primary id clears the trim, storing -1 and 0.0. The server receives those
		// cleared values too.
		if (primaryId <= 0) {
			trimPrimaryId = -1;
			trimPct = 0.0;
		} else {
			trimPrimaryId = primaryId;
			trimPct = pct;
		}
		try {
			String branch = getSelectedLineName();
			connection.server.setTrimValues(branch, trimPct, trimPrimaryId);
			// The trim panel is refreshed only if the remote call succeeds. The local fields keep
			// their new values either way.
			updateTrimPanel();
		} catch (RemoteException e) {
			// ignore
		}
	}

	private static String getMsg(String msgId) {
		return G2Client.getText((short) 44, msgId);
	}
	
    private double CalculateDevicesSpecificGravity(LineDevice device) throws RemoteException
    {
		BlenderKey key = new BlenderKey();
		BlenderData data = new BlenderData();
		key.setId(device.getId());
		connection.server.remoteRequest(this.connection.clientId, 0, DatabaseMethod.GET, key, data);
		
		// percList must hold at least 12 entries, because the loop reads indexes 0 to 11.
		double[] percList = device.getComponentPercents();
		int conn = this.connection.server.getParameter(device.getId(), "FUL");
		
		double sg;
		double sumAll = 0.0;
		// only components with a material code count; material SG is stored in thousandths
		for (int i = 0; i < 12; i++)
		{
			if (data.getMatCode(i).trim().length() != 0)
			{
				sg = 1.0;
				if (device.getMatSG(i) != 0)
				{
					sg = device.getMatSG(i) / 1000.0;
				}
				sumAll += percList[i] * conn / sg / 10.0;
			}
		}
		// FUL cancels out, so the result is 1 / sum(percent / SG). For example, percents 0.5 and
		// 0.5 with SGs 1000 and 2000 give 1 / (0.5 + 0.25) = 1.333. If no component has a material
		// code, sumAll is 0 and the division yields Infinity or NaN.
		sg = conn / sumAll / 10.0;
		return sg;
	}
}
