package dac.screens.yield;

import com.maguire.gg.client.MachineItem;
import com.maguire.gg.client.MachineList;
import com.maguire.gg.common.DeviceState;
import com.maguire.gg.common.DeviceType;
import com.maguire.gg.common.MaterialType;
import com.maguire.gg.common.XCMode;
import dac.awt.KeyCell;
import dac.awt.StatusCell;
import dac.data.BlenderData;
import dac.data.ResponseKey;
import dac.data.ShadowBlender;
import dac.remote.RemoteGetSettings;
import dac.remote.RemoteGetThruput;
import dac.remote.ServerConnection;
import dac.screens.BlenderAlarmStatusText;
import dac.screens.EventMonitor;
import dac.screens.Screen;
import dac.util.Util;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/** Dynamic display screen showing the layers of a line.
 */
@SuppressWarnings("serial")
public class DNSScreen extends JInternalFrame implements Screen, ActionListener, MouseListener, KeypadDisplayPanel.Listener, MessageBoxPanel.Listener
{
	/** Event monitor screen */
	private EventMonitor eventMonitor;

	// *---------------------------------*
	// * Controls and display components *
	// *---------------------------------*
	/** Total line throughput field */
	private TotalThruput lineThruputField;

	/** Line voltage field */
	private XCField lineVoltageField;

	/** Line yield display */
	private YieldTag lineYieldField;

	/** Line specific gravity field */
	private XCField lineSGField;

	/** Displays the individual blender alarm status */
	private JLabel[] layerAlarmLabels;

	/** Displays the individual layer voltage fields. */
	private XCField[] layerVoltageFields;

	/** This label displays layer's bell icon. */
	private JLabel[] layerIcons;

	/** Per-layer panels */
	private JPanel[] devicePanels;

	/** This XCField displays individual layer extrusion rate. */
	private XCField[] layerThruputFields;

	/** This XCField displays individual layer extrusion offset. */
	private XCField[] layerOffsetFields;

	/** This XCField displays individual layer ID. */
	private XCField[] layerIDFields;

	/** Labels of the layer specific gravity fields. */
	private JLabel[] layerSGLabels;

	/** Displays individual layer specific gravity. */
	private XCField[] layerSGFields;

	/** Per-layer percentage tags. */
	private PercentageTag[] percentTag;

	/** Per-layer percentage tags for gauge control. */
	private PercentYieldTag[] percentYieldTag;

	/** Image label for yield gauge. */
	private JLabel imageLabel;

	/** Formatter for an integer. */
	private NumberFormat nf0;

	/** Formatter for a fixed point number with 1 decimal places. */
	private NumberFormat nf1;

	/** Formatter for a fixed point number with 2 decimal places. */
	private NumberFormat nf2;

	/** Formatter for a fixed point number with 3 decimal places. */
	private NumberFormat nf3;

	/** Line Speed text field */
	private LineSpeed lineSpeedField;

	/** Displays the target line speed */
	private XCField lineTargetSpeedField;

	/** Displays the target line yield */
	private XCField lineTargetYieldField;

	/** Server connection */
	private ServerConnection connection;

	/** ArrayList of line devices in the DNS. */
	private final ArrayList<LineDevice> lineDevices;

	/** Blenders shown on this screen. */
	private ArrayList<DNSBlender> dnsBlenders;

	/** Factor from raw weight to displayed weight units. */
	private double multiplier;

	/** Displayed weight unit. */
	private String weightUnit;

	/** Displayed length unit. */
	private String lengthUnit;

	/** Whether the specific gravity is calculated from the materials. */
	private boolean autoCalcSG;

	/**
	 * Under gauge control, speed and throughput changes go out as layer throughputs and a
	 * downstream rate, and SG fields are shown.
	 */
	private boolean gaugeControl = false;

	/**
	 * Sheet control only keeps the target yield field uncolored.
	 */
	private boolean sheetControl = false;

	/** Line voltage read from the yield mode devices. */
	private int lineVoltage;

	/** Calculated line specific gravity. */
	private double lineSGValue;

	/** Set new target line speed.
	 *  @param lineName - name of the line
	 *  @param speed - new target line speed */
	private boolean setLineSpeed(String lineName, double speed)

	{
		// The current target is parsed only to show it in the confirm dialog.
		double currentSpeed = parseNumber(lineTargetSpeedField.getText());
		int result = JOptionPane.showConfirmDialog(getDesktopPane().getTopLevelAncestor(), String.format(getMsg("Change target Line speed from %s %s/%s to %s %s/%s?"), nf1.format(currentSpeed), lengthUnit, getMsg("min"), nf1.format(speed), lengthUnit, getMsg("min")), getMsg("Attention"), JOptionPane.YES_NO_OPTION);
		if (result != JOptionPane.YES_OPTION)
		{
			return false;
		}

		LineDevice masterDevice = getMasterDevice();
		if (masterDevice == null)
			return false;

		// Without gauge control the speed goes straight to the line and the method returns here;
		// under gauge control layer throughputs and the downstream rate are adjusted instead.
		if (!gaugeControl)
		{

			try
			{
				// The speed entered per minute is divided by 60: 120 is sent as 2.0.
				double value = speed / 60.0;

				String eventId = getEventId();
				if (connection.server.setTargetLineSpeed(connection.clientId, lineName, value, eventId))
				{
					logEvent(eventId, 4, "/icons/linespeed.GIF", nf2.format(speed), masterDevice.getId());
					// The target field only changes after the server accepts the speed.
					lineTargetSpeedField.setText(nf1.format(speed));

					return true;
				}
				else
				{
					showMessageBox(getMsg("Error"), getMsg("Failed to send new line speed."), getMsg("OK"));
					return false;
				}
			}
			catch (RemoteException e)
			{
				return true;
			}
		}

		// Adjust throughputs on layers through the blenders on the DS supply line.
		adjustTP(lineYieldField.getDisplayValue() * speed * 60 * 10);

		// Send the new downstream rate
		try
		{
			// Example: a speed of 30 with a CPL of 200 gives 30 * 200 / 60 = 100, truncated toward
			// zero.
			int downStreamRate = (int) (speed * masterDevice.getCPL() / 60.0);
			String eventId = getEventId();
			if (connection.server.setDownStreamRate(connection.clientId, masterDevice.getId(), downStreamRate, eventId))
			{

				logEvent(eventId, 4, "/icons/linespeed.GIF", nf2.format(speed), masterDevice.getId());
				return true;
			}
			else
			{
				showMessageBox(getMsg("Error"), getMsg("Failed to send new line speed."), getMsg("OK"));
				return false;
			}
		}
		catch (RemoteException e)
		{
			return true;
		}
	}

	/** Set new total line throughput.
	 *  @param lineName - name of the line
	 *  @param target - new target line throughput */
	private boolean setTotalThroughput(String lineName, double target)

	{
		// The current total is in raw units; the dialog multiplies it to display units.
		double currentTp = lineThruputField.getDisplayValue().doubleValue();

		int result = JOptionPane.showConfirmDialog(getDesktopPane().getTopLevelAncestor(), String.format(getMsg("Change Total Throughput from %s %s/%s to %s %s/%s?"), nf0.format(currentTp * multiplier), weightUnit, getMsg("hr"), nf0.format(target), weightUnit, getMsg("hr")), getMsg("Attention"), JOptionPane.YES_NO_OPTION);

		if (result != JOptionPane.YES_OPTION)
			return false;

		// Convert the target to raw units
		double rawTarget = target / multiplier;

		// Under gauge control the new total is not sent as a line throughput; it becomes a line
		// speed and downstream rate, as in setLineSpeed, and the mode switch below is never
		// reached.
		if (gaugeControl)
		{
			LineDevice masterDevice = getMasterDevice();
			if (masterDevice == null)
				return false;

			// Get target yield setting from line yield field. **
			double yield = parseNumber(lineTargetYieldField.getText());
			// A target yield of 0 is replaced by the displayed line yield, because the yield is
			// the divisor of the layer speed.
			if (yield == 0)
				yield = lineYieldField.getDisplayValue();

			// New target line speed
			double layerSpeed = (rawTarget / 10) / 60 / yield;

			// Adjusts layer throughput
			adjustTP(rawTarget);
			// mirror setLineSpeed

			// Send the new downstream rate
			try
			{
				// Example: a raw target of 36000 at yield 2 gives a speed of 36000 / 10 / 60 / 2 =
				// 30; with a CPL of 200 the rate is 30 / 60 * 200 = 100, truncated toward zero.
				int downStreamRate = (int) (layerSpeed / 60.0 * masterDevice.getCPL());
				String eventId = getEventId();
				if (connection.server.setDownStreamRate(connection.clientId, masterDevice.getId(), downStreamRate, eventId))
				{
					logEvent(eventId, 4, "/icons/linespeed.GIF", nf2.format(layerSpeed), masterDevice.getId());
					return true;
				}
				else
				{

					showMessageBox(getMsg("Error"), getMsg("Failed to send new line speed."), getMsg("OK"));
					return false;
				}
			}
			catch (RemoteException e)
			{
				return true;
			}
		}

		// Get current line mode
		XCMode mode = getLineMode();
		// YIELD_D sends one line total, EXTRUSION sends a rate per layer, and any other mode sends
		// nothing but still returns true.
		switch (mode)
		{
			case YIELD_D:
				// Send new line throughput
				try
				{
					String eventId = getEventId();
					if (connection.server.setTargetThruput(connection.clientId, lineName, rawTarget, eventId))
						logEvent(eventId, 3, "/icons/thruput.GIF", String.valueOf(target), getMasterDeviceId());
					else
					{
						showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
						return false;
					}
				}
				catch (RemoteException e)
				{
				}
				break;

			case EXTRUSION:

				boolean err = false;

				double layerThruput = 0.0;
				for (LineDevice layer : lineDevices)
				{
					int targetPercent = layer.getTargetPercent();

					if (targetPercent > 0)
					{
						// Target percents are in tenths of a percent: 250 means 25.0%, so the
						// layer gets 0.25 of the raw target.
						layerThruput = (targetPercent / 1000.0) * rawTarget;
					}
					else
					{
						// Without a target percent the layer keeps its current share: a layer at
						// 400 of a total of 1000 gets 600 when the target is 1500.
						layerThruput = (layer.getThruput() / currentTp) * rawTarget;
					}

					try
					{
						String eventId = getEventId();
						// The layer rate is truncated to a whole raw unit before sending.
						if (sendThroughput(layer, (long) layerThruput, eventId))
						{
							logEvent(eventId, 3, "/icons/thruput.GIF", nf2.format(layerThruput * multiplier), layer.getId());
						}
						else
						{
							err = true;
							// A refused layer stops the loop, and layers already sent keep their
							// new rates.
							break;
						}
					}
					catch (RemoteException e)
					{
						System.err.println("Add err message");
						e.printStackTrace();
					}
				}

				if (err)
				{
					showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
					return false;
				}
				break;

			default:
				// NOP
		}
		return true;
	}

	/** Unlocks the layer's throughput and restores its voltage. */

	private boolean unlockLayer(LineDevice layer)
	{
		// Only a locked layer is unlocked; any other state counts as success with no server call.
		if (layer.getXCState() != 1)
			return true;

		try
		{
			short layerId = layer.getId();

			// Unlock throughput
			String eventId = getEventId();
			String lineName = getSelectedLineName();
			// The unlock result is not checked; success rests on restoring the saved voltage, sent
			// under the same event id.
			connection.server.lineUnlockDevice(connection.clientId, lineName, layerId, eventId);

			// Set previous voltage
			boolean success = connection.server.sendParameter(connection.clientId, layerId, "XCV", layer.getVoltage(), eventId);
			if (!success)
				return false;

			// The row is keyed by the event id with response code 6.
			eventMonitor.addRow(new KeyCell(new ResponseKey(eventId, 6)), new JLabel(new ImageIcon(this.getClass().getResource("/icons/yield.GIF"))), new JLabel(new ImageIcon(this.getClass().getResource("/icons/unlock.gif"))), new JLabel(Integer.toString(layerId)), new StatusCell());

			return true;
		}
		catch (RemoteException e)
		{
			return false;
		}
	}

	/** Unlocks all online layers of the line. */

	private void unlockLine() {
		boolean err = false;
		// Off line layers are skipped; a failure does not stop the others, and one message covers
		// all failures.
		for (LineDevice layer : lineDevices) {
			// Unlock layer throughput
			if (layer.getState() == DeviceState.ON_LINE && !unlockLayer(layer))
				err = true;
		}
		if (err)
			showMessageBox(getMsg("Error"), getMsg("Failed to set voltage"), getMsg("OK"));
	}


	/** Locks the layer's throughput. */
	private boolean lockDevice(LineDevice layer) {
		// An already locked layer counts as success with no server call.
		if (layer.getXCState() == 1) return true;
		try {
		String eventId = getEventId();
		String lineName = getSelectedLineName();
		if (connection.server.lineLockDevice(connection.clientId, lineName, layer.getId(), eventId)) {
            eventMonitor.addRow ( new KeyCell ( new ResponseKey ( eventId, 3 ) ),
                                  new JLabel ( new ImageIcon ( this.getClass().getResource ( "/icons/thruput.GIF" ) ) ), new JLabel ( new ImageIcon ( this.getClass().getResource ( "/icons/lock.gif" ) ) ),
                                  new JLabel ( Short.toString ( layer.getId() ) ), new StatusCell() );
            return true;
		}
		else
			return false;
		}
		catch (RemoteException e)
		{
			return false;
		}
	}

	/** Locks all online layers and syncs the line target yield with the master blender. */
	private void lockLine() throws RemoteException
	{
		boolean err = false;

		// Off line layers are skipped, and every online layer is tried even after a failure.
		for (LineDevice layer : lineDevices) {
			if (layer.getState() == DeviceState.ON_LINE &&
                    !lockDevice(layer)) {
				err = true;
			}
		}

		// Any lock failure returns before the yield sync, so the line target stays as it was.
		if (err) {
			showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
            return;
		}

		LineDevice masterDevice = getMasterDevice();
		String slaveLineName = getSelectedLineName();
		double lineYieldRaw = connection.server.getTargetYield(slaveLineName);
		ShadowBlender blender = connection.server.getShadowBlender(connection.clientId, masterDevice.getId());
		double oldTargetYield = 0.0;
		// MGF_PLUS blenders report an extended yield as a double; other types report an integer
		// yield.
		if (blender.getDeviceType().equals(DeviceType.MGF_PLUS))
		{
			oldTargetYield = blender.getYieldExtended();
		}
		else
		{
			oldTargetYield = (double) blender.getYield();
		}

		double yieldDisplayValue = lineYieldRaw;
		// Rounds to two decimals: 1.2345 becomes 1.23. The compare uses exact equality, so any
		// difference pushes the master blender's yield, not this rounded value, to the line.
		double targetYield = (double) java.lang.Math.round(yieldDisplayValue * 100d) / 100.0;

		if (oldTargetYield != targetYield)
		{
			// The line target yield is only synced from the master blender once every device is
			// locked.
			if (allDevicesLocked())
			{

                String eventId = getEventId();
				// The sync is skipped when the line yield is NaN or the blender yield is NaN or
				// infinite.
				if (!Double.isNaN(targetYield) && !Double.isNaN(oldTargetYield) && !Double.isInfinite(oldTargetYield))
				{
	                eventId = getEventId();
	                connection.server.setTargetYield(connection.clientId, slaveLineName, oldTargetYield, eventId);
				}
			}

		}

	}

	/** Updates alarm status bell and alarm description text. */
	private void updateAlarm(LineDevice device, int i)
	{

		JLabel bellLabel = layerIcons[i];
		JLabel textLabel = layerAlarmLabels[i];

		int alarm = device.getAlarmCode();
		String okAlarm = getMsg("No Alarm");
		String alarmStatus = BlenderAlarmStatusText.format(device.getId(), alarm, okAlarm);
		String shortAlarm = BlenderAlarmStatusText.formatShort(alarm, okAlarm);
		// A layer counts as alarmed when its short text differs from the "No Alarm" text.
		boolean isAlarmed = !okAlarm.equals(shortAlarm);
		bellLabel.setIcon(createAlarmBellIcon(isAlarmed));
		bellLabel.setOpaque(false);

		// The alarm text label may be null; the bell icon is always updated.
		if (textLabel != null)
		{
			textLabel.setText(shortAlarm);
			textLabel.setForeground(isAlarmed ? Color.RED : Color.WHITE);
			textLabel.setToolTipText(alarmStatus);
		}

		// Show the alarm status as the icon's tooltip.
		bellLabel.setToolTipText(alarmStatus);
	}

	/** Fills in the per-layer tags and fields from the line devices. */
	private void createBlenderTags()
	{
		imageLabel.setVisible(true);
		for (int i = 0; i < lineDevices.size(); i++)
		{
			LineDevice device = lineDevices.get(i);

			// The percentage tag listens to the line throughput field
			percentTag[i] = new PercentageTag(device);
			// The tag gets the current total before it is registered, so it shows a value before
			// the next change.
			percentTag[i].setLineThruput(lineThruputField.getDisplayValue());
			lineThruputField.addTotalThruputListener(percentTag[i]);

			percentYieldTag[i] = new PercentYieldTag(device);

			// Get description
			String desc;
			if (device.getDescription() == null) desc = "";
			else desc = device.getDescription().trim();
			// Only a blank description is padded to 10 characters; others keep their trimmed
			// length.
			if (desc.length() == 0)
            {
				desc = Util.pad(desc, 10);
			}

			setLayerDescription(i, desc);
			layerIDFields[i].setText(String.valueOf(device.getId()));

			// Get thruput
			long thruput = device.getThruput();
			String s = String.format(" %.1f %s/%s", thruput * multiplier, weightUnit, getMsg("hr"));
			layerThruputFields[i].setText(s);
			layerThruputFields[i].setToolTipText("Raw: "+thruput);

			// Voltage and layer offset are stored in hundredths: 1234 shows as 12.34 V.
			s = String.format(" %.2f V", device.getVoltage() / 100.0f);
			layerVoltageFields[i].setText(s);

			layerOffsetFields[i].setText(nf2.format(device.getLayerOffset() / 100.0f));

			// Highlight the field that controls the layer
			XCMode mode = getLineMode();
			// XC state 1 is locked, 0 unlocked, 2 off line. The line voltage field is shared by
			// all layers, so the last layer processed decides its color.
			if (device.getXCState() == 1)
			{
				// Throughput is locked: highlight the layer throughput
				if (mode != XCMode.YIELD_X && mode != XCMode.YIELD_T)
				{
					layerThruputFields[i].setBackground(getLayerColor(device));
				}

				// Turn off Layer's and Line's voltage
				layerVoltageFields[i].setBackground(Color.WHITE);
				lineVoltageField.setBackground(Color.WHITE);

				// Highlight the offset field if it is selectable
				layerOffsetFields[i].setBackground(isLayerOffsetSelectable(device.getId()) ? Color.GREEN : Color.WHITE);
			}
			else if (device.getXCState() == 0)
			{
				// Throughput is unlocked: highlight the voltage
				if (mode != XCMode.YIELD_T)
				{
					layerVoltageFields[i].setBackground(getLayerColor(device));

					// Turn off line voltage
					lineVoltageField.setBackground(Color.WHITE);
				}
				else
				{
					lineVoltageField.setBackground(getLayerColor(device));
				}

				// Turn off throughput
				layerThruputFields[i].setBackground(Color.WHITE);

				// Highlight the offset field if it is selectable
				layerOffsetFields[i].setBackground(isLayerOffsetSelectable(device.getId()) ? Color.GREEN : Color.WHITE);
			}

			updateAlarm(device, i);

			if (autoCalcSG) // If auto SG calculation is enabled, update SG
			{
				double[] curPer = device.getComponentPercents();
				int batchWeight = device.getBatchWeight();
				double volume = 0.0;
				// Devices have 12 material slots; unnamed slots add no volume.
				for (int i1 = 0; i1 < 12; i1++)
				{
					if (device.getMatName(i1).trim().length() != 0)
					{
						// Materials without a specific gravity count as 1.0
						double materialSG = 1.0;
						// Material SGs are in thousandths: 1250 means 1.25. A zero SG is taken as
						// 1.0.
						if (device.getMatSG(i1) != 0)
						{
							materialSG = device.getMatSG(i1) / 1000.0;
						}
						volume += curPer[i1] * batchWeight / materialSG / 10.0;
					}
				}

				// The factors of 10 cancel. With fractions 0.5 and 0.5, SGs 1.0 and 2.0 and a
				// batch weight of 1000, volume is 50 + 25 = 75 and layer SG is 1000 / 75 / 10 =
				// 1.333.
				double layerSG = batchWeight / volume / 10.0;

				// Each layer overwrites the line SG value and field, so after the loop they hold
				// the last layer's result.
				lineSGValue = layerSG;

				lineSGField.setText(nf3.format(layerSG));
				layerSGFields[i].setText(nf3.format(layerSG));
			}
			else
			{
				layerSGFields[i].setText(nf3.format(device.getSG()));
			}

		}

		if (gaugeControl)
		{
			double target = 0.0;
			for (LineDevice device : lineDevices)
			{
				double sg;
				if (autoCalcSG)
				{
					sg = device.calculateSG();
				}
				else
				{
					sg = device.getSG();
				}
				// Layers with an SG of 0 are left out of the total volume.
				if (sg != 0.0)
				{
					target += device.getThruput() / sg;
				}
			}
			for (int i = 0; i < lineDevices.size(); i++)
			{
				percentYieldTag[i].setTotalVolume(target);
			}
		}

		// Show each layer's percentage
		for (int i = 0; i < lineDevices.size(); i++)
		{
			LineDevice device = lineDevices.get(i);
			double value;
			if (!gaugeControl)
			{
				// The percentage tag value is in tenths: 255 shows as 25.5.
				value = percentTag[i].getDisplayValue().longValue() / 10.0;
			}
			else
			{
				// Gauge percentages always use the stored layer SG, even with auto SG calculation
				// on.
				percentYieldTag[i].setSpecificGravity(device.getSG());
				value = percentYieldTag[i].getDisplayValue();
			}

			showLayerPercent(i, value);
		}
	}

	/** Fills a LineDevice from the blender data and the server.
	 * @param data - blender data from which values will be extracted */
	private void initMachine(final LineDevice device, final BlenderData data) throws RemoteException
	{
		device.setMachineType(data.getDeviceType());
		device.setDescription(data.getDesc());
		device.setState(data.getState());
		device.setRecipeName(data.getTagValue(1));
		double sg = 0.0;
		int[] actualSGs = null;
		try
		{
			// Get layer's actual specific gravity
			String lineName = getSelectedLineName();
			// The server reports SG in thousandths. If either call fails, SG stays 0 and material
			// SGs are not set.
			sg = connection.server.getLayerSG(lineName, device.getId()) / 1000.0;
			actualSGs = connection.server.getSpecGravs(lineName, device.getId());
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		// Set device data.
		device.setSG(sg);

		for (int i = 0; i < 12; i++)
		{
			device.setMatName(i, data.getMatCode(i));
			device.setMatType(i, data.getMatType(i));
			device.setMatSetting(i, data.getMatSetting(i));

			// If there is material in the tower, then set its specific
			// gravity from the server values
			if ((device.getMatType(i) != MaterialType.OFF) && (device.getMatName(i).trim().length() != 0) && (actualSGs != null))
			{
				device.setMatSG(i, actualSGs[i]);
			}
		}
		device.setBatchWeight(connection.server.getParameter(device.getId(), "FUL"));
		// Add XOF support to machine so we know if we can send XOF setings
		device.setXOFSupport(connection.server.hasParameter(device.getId(), "XOF"));

		// For an online layer, read its settings and throughput state.
		if (device.getState() == DeviceState.ON_LINE)
		{
			short deviceID = device.getId();
			RemoteGetSettings settings = connection.server.remoteGetSettings(deviceID);
			// Settings read from an online device replace those taken from the blender data above.
			for (int i = 0; i < 12; i++)
			{
				device.setMatType(i, settings.types[i]);
				device.setMatSetting(i, settings.settings[i]);
			}

			// Get target percent and layer offset of the line.
			String lineName = getSelectedLineName();
			int targetPercent = connection.server.getTargetPercent(lineName, deviceID);
			device.setTargetPercent(targetPercent);
			device.setLayerOffset(connection.server.getLayerOffset(lineName, deviceID));

			long steadyRate = connection.server.getSteadyRate(deviceID);
			RemoteGetThruput thruput = connection.server.remoteGetThruput(deviceID);
			// A negative throughput returns at once, leaving lock state, throughput, color, unit,
			// voltage and mode unset by this call.
			if (thruput.thruput < 0)
				return;

			// A locked layer shows its measured throughput; an unlocked one shows its steady rate.
			if (thruput.ecStatus.isLocked())
			{
				device.setXCState(1);
				device.setThruput(thruput.thruput);
			}
			else // Unlocked throughput
			{
				device.setXCState(0);
				device.setThruput(steadyRate);
			}

			// Color reflects the steady state.
			device.setColor(thruput.ecStatus.isSteady() ? 1 : 2);

			// Set metric/english
			device.setWeightUnit((byte)(thruput.ecStatus.isGrams() ? 10 : 1));

			int xcv = connection.server.getParameter(deviceID, "XCV");
			// A negative XCV reading is shown as 0 V.
			device.setVoltage(xcv < 0 ? 0 : xcv);

			// mode
			XCMode mode = connection.server.getXCMode(deviceID);
			device.setMode(mode);

		}
        else
        {
			// Layer is off line, so all throughput values are set to 0 and
			// lock state is OFF_LINE (2).
			device.setThruput(0);
			device.setVoltage(0);
			// State 2 marks the layer off line; createDSFields greys such panels by it.
			device.setXCState(2);
		}
	}

	/** Create LineDevice objects from the supplied array IDs. */

	private void createDSFields(short[] ids) {
		lineDevices.clear();

		lineVoltage = 0;
		for (short id : ids) {
			// Id 0 and ids not found in the machine list are skipped.
			if (id != 0) {
				MachineItem item = MachineList.get().find(id);
				if (item != null) {
                    LineDevice device = new LineDevice(item.key.getId());

					try {
						initMachine(device, item.data);

                        // Get machine line mode.
						if (device.getState() == DeviceState.ON_LINE)
						{
							XCMode mode = device.getMode();
							// Each online yield mode device overwrites lineVoltage, so the last
							// one read wins.
							if (mode == XCMode.YIELD_D || mode == XCMode.YIELD_X || mode == XCMode.YIELD_T)
							{
								// Get line voltage and the PTR/CPL conversion values
								lineVoltage = connection.server.getParameter(id, "TCV");
								int cpl = connection.server.getCPL(id);
								device.setPTRCPL(connection.server.getPTR(id), cpl);
							}

							// Outline the line fields depending on the mode
							if (mode == XCMode.YIELD_D)
							{
                                // In each yield mode one line field gets a white border: speed in
                                // YIELD_X, throughput in YIELD_T.
                                lineThruputField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
                                lineVoltageField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
                                lineSpeedField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
                                lineYieldField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
                            }
							else if (mode == XCMode.YIELD_X)
							{
                                lineThruputField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
                                lineVoltageField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
                                lineSpeedField.setBorder(BorderFactory.createLineBorder(Color.WHITE));
                                lineYieldField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
                            }
							else if (mode == XCMode.YIELD_T)
                            {
                                lineThruputField.setBorder(BorderFactory.createLineBorder(Color.WHITE));
                                lineVoltageField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
                                lineSpeedField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
                                lineYieldField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
                            }


                            // In yield mode with all devices locked, colorize the
                            // target yield field with the device's color
                            if ((mode == XCMode.YIELD_X || mode == XCMode.YIELD_T || mode == XCMode.YIELD_D) && !gaugeControl && !sheetControl && allDevicesLocked())
                            {
                                // Only plain yield control colors the target yield; gauge or sheet
                                // control keeps it white.
                                lineTargetYieldField.setBackground(getLayerColor(device));
                            }
                            else
                            {
                                lineTargetYieldField.setBackground(Color.WHITE);
                            }
                        }

						// LIW alternate device
						short alternateID = item.data.getLiwAlternate();
						MachineItem item1 = MachineList.get().find(alternateID);
						if (item1 != null)
						{
							LineDevice alternate = new LineDevice(alternateID);
							initMachine(alternate, item1.data);
							device.setLiwAlternate(alternate);
						}

						// MGF MACHINES LINKING
						for (Short id1 : item.data.getMgfIds())
						{
							short mgfId = id1;
							MachineItem item2 = MachineList.get().find(mgfId);
							if (item2 == null) continue;

							LineDevice mgf = new LineDevice(mgfId);
							initMachine(mgf, item2.data);
							device.linkMGF(mgf);
						}
					}
					catch (RemoteException ex) { }
					// A device is added even if a remote call failed part way, with whatever
					// values were set before the failure.
					lineDevices.add(device);
				}
			}
		}

		// Create the layer panels.
		createDevicePanels(lineDevices.size());

		// Mark offline devices
		dnsBlenders.clear();
		for (int i = 0; i < lineDevices.size(); i++)
		{
			if (lineDevices.get(i).getXCState() == 2)
			{
				setLayerPanelOffline(i, true);
			}
		}

		// Reset all fields
		resetDSFields();

		for (int i = 0; i < lineDevices.size(); i++)
		{
			// SG labels and fields are shown only under gauge control.
			layerSGLabels[i].setVisible(gaugeControl);
			layerSGFields[i].setVisible(gaugeControl);

			// Refresh layout
			devicePanels[i].validate();
		}

		// Create or reset tags
		createBlenderTags();

		// Update the line fields
		updateLineThroughputField();
		updateDSFields();
	}



}
