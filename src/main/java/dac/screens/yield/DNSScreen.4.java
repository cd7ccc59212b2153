package dac.screens.yield;
import com.maguire.gg.common.DeviceState;
import com.maguire.gg.common.DeviceType;
import com.maguire.gg.common.XCMode;
import dac.awt.KeyCell;
import dac.awt.StatusCell;
import dac.data.ResponseKey;
import dac.data.ShadowBlender;
import dac.remote.ServerConnection;
import dac.screens.EventMonitor;
import dac.screens.Screen;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class DNSScreen extends JInternalFrame implements Screen,
		ActionListener, MouseListener, KeypadDisplayPanel.Listener,
		MessageBoxPanel.Listener {

	private ServerConnection connection;
	private EventMonitor eventMonitor;
	private KeypadDisplayPanel keypad;

	private TotalThruput lineThruputField;
	private XCField lineVoltageField;
	private XCField lineTargetSpeedField;
	private XCField lineTargetYieldField;
	private XCField[] layerPercentFields;
	private XCField[] layerSGFields;
	private PercentYieldTag[] percentYieldTag;
	
	private int wtUnit;
	private String lengthUnit;

	private final ArrayList<LineDevice> lineDevices;

	private NumberFormat nf0;

	private NumberFormat nf1;
	private NumberFormat nf2;
	private NumberFormat nf3;
	private XCField lineSGField;
	private XCField gaugeWidthField;
	private JLabel gaugeWidthUnits;
	private XCField lineTargetGaugeField;
	private JLabel lineTargetGaugeUnits;
	private XCField sheetWidthField;
	private JLabel sheetWidthUnits;
	private XCField sheetWeightField;
	private JLabel sheetWeightUnits;
	
	private MessageBoxPanel mbx;
	private ModalGlassPane modalPane;

	private boolean overrideLineSG;
	private boolean[] overrideMachineSGs;
	private boolean layFlat;
	private boolean gaugeControl = false;
	private float targetGauge;
	private float gaugeWidth;
	private float sheetWidth;
	private float sheetWeight;
	private int lineVoltage;
	private double lineSGValue;
	private final int[] lineRules = new int[3];

	private Color getLayerColor(LineDevice lineDevice) {
		// Colour codes other than 1 and 2 show as gray.
		switch (lineDevice.getColor()) {
		case 1:
			return Color.GREEN;
		case 2:
			return Color.YELLOW;
		}
		return Color.GRAY;
	}

	/**
	 * Disabled devices are ignored, so an empty or fully disabled line counts as locked. Every
	 * other device must be in XC state 1.
	 */
	private boolean allDevicesLocked() {
		for (LineDevice ld : lineDevices) {
			if (ld.getState() != DeviceState.DISABLED) {
				if (ld.getXCState() != 1)
					return false;
			}
		}
		return true;
	}

	/**
	 * @return true if at least one device in the line is in throughput.
	 */
	boolean anyInThroughput() {
		for (LineDevice ld : lineDevices) {
			if (ld.getState() != DeviceState.DISABLED) {
				if (ld.getXCState() == 1)
					return true;
			}
		}
		return false;
	}

	/**
	 * More than one device in a yield mode makes the line MULTIPLICITY. Extrusion wins only when
	 * no device is in a yield mode. An empty line is OFF.
	 */
	private XCMode getLineMode() {
		int n = 0, extr = 0;
		XCMode newMode = XCMode.OFF;
		for (LineDevice ld : lineDevices) {
			XCMode machineMode = ld.getMode();
			if (machineMode == XCMode.YIELD_D || machineMode == XCMode.YIELD_X
					|| machineMode == XCMode.YIELD_T) {

				newMode = machineMode;
				n++;
			} else if (machineMode == XCMode.EXTRUSION) {
				extr++;
			}
		}
		if (n > 1) {
			return XCMode.MULTIPLICITY;
		} else if (newMode == XCMode.OFF && extr > 0) {
			return XCMode.EXTRUSION;
		} else {
			return newMode;
		}
	}

	/**
	 * Returns the id of the first device in a yield mode, or 0 when there is none.
	 */
	short getMasterDeviceId() {
		XCMode mode = getLineMode();
		// no single master device in multiplicity, off or rate line modes:
		if (mode == XCMode.MULTIPLICITY || mode == XCMode.OFF
				|| mode == XCMode.RATE)
			return 0;
		for (LineDevice ld : lineDevices) {
			if (ld.getMode() == XCMode.YIELD_D || ld.getMode() == XCMode.YIELD_X
					|| ld.getMode() == XCMode.YIELD_T) {
				return ld.getId();
			}
		}
		return 0;
	}

	private LineDevice getMasterDevice() {
		short masterId = getMasterDeviceId();
		for (LineDevice ld : lineDevices) {
			if (ld.getId() == masterId) {
				return ld;
			}
		}
		return null;
	}

	@Override
	public void messageBoxExit() {
		// The listener is removed before mbx is cleared, so no later callback reaches a null box.
		getGlassPane().setVisible(false);
		modalPane.remove(mbx);
		modalPane.setVisible(false);
		mbx.removeMessageBoxListener(this);
		mbx = null;
	}

	@Override
	public void answer(int reply) {
	}

	/**
	 * Values are sent in list order. The first failure shows an error and skips the rest, and
	 * values already sent stay applied.
	 */
	private void sendVoltages(List<DownloadValue> values) {
		try {
			for (DownloadValue dv : values) {
				String eventId = getEventId();
				// if the machine is in throughput, stop it.
				for (LineDevice ld : lineDevices) {
					// Throughput is stopped only on the device whose id matches, and only when it
					// is in XC state 1.
					if (ld.getId() != dv.getId()) {
						continue;
					}
					if (ld.getXCState() == 1) {
						sendThroughput(ld, 0.0, eventId);
					}
					break;
				}
				if (!connection.server.sendParameter(connection.clientId,
						dv.getId(), "XCV", dv.getValue().intValue(), eventId)) {
					showMessageBox(getMsg("Error"),
							getMsg("Failed to set voltage"), getMsg("OK"));
					return;
				}
				// Voltage is in hundredths: 250 is logged as 2.5.
				eventMonitor.addRow(new KeyCell(
						new ResponseKey(eventId, 6)), new JLabel("XCV"),
						new JLabel("" + dv.getValue().intValue() / 100.0), new JLabel(""
								+ dv.getId()), new StatusCell());
			}

		} catch (RemoteException e) {
			System.err.println("(DNSScreen:downloadButton_Clicked):");
			e.printStackTrace();
		}
	}

	private void sendTCVVoltage(int volts) {
		// Volts are in hundredths, so 1000 matches the limit of 10.0 in setTCV and setVoltage.
		if (volts >= 1000) {
			showMessageBox(getMsg("Error"),
					getMsg("Invalid voltage value"), getMsg("OK"));
			return;
		}
		try {
			String eventId = getEventId();
			if (!connection.server.setDownStreamVoltage(connection.clientId,
					getMasterDeviceId(), volts, eventId)) {
				showMessageBox(getMsg("Error"),
						getMsg("Failed to set voltage"), getMsg("OK"));
				return;
			}
			logEvent(eventId, 5, "/icons/tcv.GIF",
					"" + volts / 100.0, getMasterDeviceId());
		} catch (RemoteException e) {
			System.err.println("(DNSScreen:setTCVVoltage)");
			e.printStackTrace();
		}
	}

	/**
	 * Calculates new target yield for all connected units in line. Sends new
	 * yield to the DC
	 * 
	 * @param fieldText
	 *            the value of the field the user typed the data into.
	 * @param whichField
	 *            the field holding the value to base the update upon.
	 * @param previewOnly
	 *            whether this should only update the yield field and the
	 *            target yield of the master device instead of sending the
	 *            yield to the line.
	 */
	private void updateYield(double fieldText, int whichField,
			boolean previewOnly) {
		double specGravity = 0.0, width = 0.0, gaugeMicrons = 0.0, newYieldGrPerM = 0.0;

		// which field was changed determines which values are used
		// for other fields to calculate the new yield
		// (5: specific gravity, 6: gauge width, 7: target gauge):
		switch (whichField) {
		case 5:
			specGravity = fieldText;
			width = gaugeWidth;
			gaugeMicrons = targetGauge;
			break;
		case 6:
			specGravity = lineSGValue;
			width = fieldText;
			gaugeMicrons = targetGauge;
			break;
		case 7:
			specGravity = lineSGValue;
			width = gaugeWidth;
			gaugeMicrons = fieldText;
			break;
		}
		// lay flat means the gauge width is twice the width of the
		// sheet, so double the width:
		if (layFlat) {
			width *= 2;
		}
		try {
			// calc new grams/meter:
			newYieldGrPerM = specGravity * width * gaugeMicrons / 1000.0;
			if (wtUnit == 0 || wtUnit == 2) {
				// convert to grams/foot:
				newYieldGrPerM = newYieldGrPerM / 3.28084;
			}

			// A preview still sends the yield to the master device in tenths, with an empty event
			// id. This happens before the zero and lock checks.
			if (previewOnly) {
				lineTargetYieldField.setText(nf2.format(newYieldGrPerM));
				connection.server.setTargetYield(connection.clientId,
						getMasterDeviceId(), Math
								.round(newYieldGrPerM * 10.0), "");
				return;
			}

			// Also reached with an unknown whichField, because all three inputs then stay 0.
			if (Double.compare(newYieldGrPerM, 0.0) <= 0) {
				return;
			}

			if (!allDevicesLocked())
				return;

			// The server takes yield in tenths: 7.01 is sent as 70.1, and as 70 where it is
			// rounded.
			double scaledYield = newYieldGrPerM * 10.0;
			String id = getEventId();
			String line = getSelectedLineName();
			boolean success = false;
			XCMode lineMode = getLineMode();
			if (lineMode == XCMode.YIELD_D) {
				success = connection.server.setTargetYield(
						connection.clientId, line, scaledYield, id);
			} else if (lineMode == XCMode.YIELD_X || lineMode == XCMode.YIELD_T) {
				success = connection.server.setLineYield(connection.clientId,
						line, getMasterDeviceId(), Math.round(scaledYield),
						id);
			}
			if (!success) {
				showMessageBox(getMsg("Error"),
						getMsg("Failed to send new yield"), getMsg("OK"));
			} else {
				logEvent(id, 4, "/icons/yield.GIF",
						nf2.format(newYieldGrPerM), getMasterDeviceId());
			}
		} catch (RemoteException e) {
			System.err.println("(DNSScreen:setYield):");
			e.printStackTrace();
		}
	}

	private float calcTargetGauge(float gauge) {
		// mils to microns for wtUnit 0 or 2
		float targetGauge = gauge;
		if (wtUnit == 0 || wtUnit == 2) {
			// 25.4 microns per mil: 2 mil becomes 50.8 microns.
			targetGauge = gauge * 25.4F;
		}
		return targetGauge;
	}

	private void setTargetGauge(float microns) {
		this.targetGauge = microns;
		if (wtUnit == 0 || wtUnit == 2) {
			double mils = targetGauge / 25.4;
			lineTargetGaugeField.setText(nf1.format(mils));
			lineTargetGaugeUnits.setText(getMsg("mil"));
		} else {
			lineTargetGaugeField.setText(nf1.format(targetGauge));
			lineTargetGaugeUnits.setText(getMsg("microns"));
		}
	}

	private float calcTargetWidth(float gaugeWidth) {
		// inches to mm for wtUnit 0 or 2
		float targetY = gaugeWidth;
		if (wtUnit == 0 || wtUnit == 2) {
			// 25.4 mm per inch: 10 in becomes 254 mm. The same conversion serves sheet width.
			targetY = gaugeWidth * 25.4F;
		}
		return targetY;
	}

	private void setGaugeWidth(float width) {
		// width is in mm; shown in inches for wtUnit 0 or 2
		this.gaugeWidth = width;
		if (wtUnit == 0 || wtUnit == 2) {
			double inches = gaugeWidth / 25.4;
			gaugeWidthField.setText(nf2.format(inches));
			gaugeWidthUnits.setText(getMsg("in"));
		} else {
			gaugeWidthField.setText(nf0.format(gaugeWidth));
			gaugeWidthUnits.setText(getMsg("mm"));
		}
	}

	private void setSheetWidth(float width) {
		// width is in mm; shown in inches for wtUnit 0 or 2
		this.sheetWidth = width;
		if (wtUnit == 0 || wtUnit == 2) {
			double inches = sheetWidth / 25.4;
			sheetWidthField.setText(nf2.format(inches));
			sheetWidthUnits.setText(getMsg("in"));
		} else {
			sheetWidthField.setText(nf0.format(sheetWidth));
			sheetWidthUnits.setText(getMsg("mm"));
		}
	}

	private float calcSheetWeight(float weight) {
		// for wtUnit 0 or 2 the value is in grams/sq ft and is
		// converted to grams/sq m
		float w = weight;
		if (wtUnit == 0 || wtUnit == 2) {
			// 10.76391 square feet per square metre: 1 g/sq ft becomes about 10.76 g/sq m.
			w = weight * 10.76391F;
		}
		return w;
	}

	private void setSheetWeight(float newYInG_per_SqM) {
		// newY is in g/sq. meter; shown in g/sq. ft for wtUnit 0 or 2
		double newY = newYInG_per_SqM;
		// The stored value stays in g/sq m. Only the displayed text is converted.
		this.sheetWeight = (float) newY;
		if (wtUnit == 0 || wtUnit == 2) {
			newY = newY / 10.7639111056;
		}
		sheetWeightField.setText(nf1.format(newY));
		sheetWeightUnits.setText("<html>" + getMsg("grs") + "/" + lengthUnit
				+ "<sup>2</sup></html>");

	}

	private void disposeKeypad() {
		if (keypad != null) {
			keypad.setVisible(false);
			keypad.removeListener(this);
			modalPane.remove(keypad);
			keypad = null;
		}
		// The modal pane is hidden even when no keypad is open.
		modalPane.setVisible(false);
	}

	@Override
	public void keyExitButton_Clicked() {
		disposeKeypad();
	}

	@Override
	public void keyOKButton_Clicked(IXCField src, double value) {
		// The keypad is closed before any server call, so an error box can take the modal pane.
		disposeKeypad();
		String line = getSelectedLineName();
		if (src == lineThruputField) {
			if (!setTotalThroughput(line, value))
				return;
		} else if (src == lineTargetSpeedField) {
			if (!setLineSpeed(line, value))
				return;
		} else if (src == lineTargetYieldField) {
			if (!setLineYield(line, value))
				return;
		} else if (src == lineVoltageField) {
			if (getLineMode() == XCMode.YIELD_T) {
				if (!setTCV(value))
					return;
			} else {
				if (!setVoltage(value))
					return;
			}
		} else if (src == gaugeWidthField) {
			applyGaugeWidth(line, value);

		} else if (src == lineTargetGaugeField) {
			setGauge(line, value);

		} else if (src == sheetWidthField) {
			applySheetWidth(line, value);

		} else if (src == sheetWeightField) {
			applySheetWeight(line, value);

		} else if (Arrays.asList(layerSGFields).contains(src)) {
			setSpecificGravity(line, (XCField) src, value);
		}
		// The line SG override is kept only on this screen and is not sent to the server here.
		if (src == lineSGField) {
			lineSGValue = value;
			overrideLineSG = true;
			lineSGField.setText(nf3.format(lineSGValue));
		}
		updateDSFields();
	}

	private void showLayerPercent(int i, double value) {
		layerPercentFields[i].setText(nf1.format(value));
	}

	private void setGauge(String line, double value) {
		float newGauge = (float) value;
		newGauge = calcTargetGauge(newGauge);
		setTargetGauge(newGauge);
		try {
			connection.server.setTargetGauge(line, targetGauge);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void applyGaugeWidth(String line, double value) {
		float width = (float) value;
		width = calcTargetWidth(width);
		setGaugeWidth(width);
		try {
			connection.server.setLineGaugeWidth(line, gaugeWidth);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void applySheetWidth(String line, double value) {
		float width = (float) value;
		width = calcTargetWidth(width);
		setSheetWidth(width);
		try {
			connection.server.setLineSheetWidth(line, sheetWidth);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void applySheetWeight(String line, double value) {
		float weight = (float) value;
		weight = calcSheetWeight(weight);
		setSheetWeight(weight);
		try {
			connection.server.setLineSheetWeight(line, sheetWeight);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void setSpecificGravity(String line, XCField src, double value) {
		// Layer SG fields, percent fields, yield tags and lineDevices are matched by position. A
		// field not in the array changes nothing.
		int i = Arrays.asList(layerSGFields).indexOf(src);
		if (i < 0)
			return;
		lineDevices.get(i).setSG(value);
		// A value of 0 or less clears the override for this layer.
		overrideMachineSGs[i] = value > 0;
		percentYieldTag[i].setSpecificGravity(value);
		boolean thruputIsZero = false;
		boolean sgIsZero = false;
		double[] percents = new double[lineDevices.size()];
		double[] specificGravities = new double[lineDevices.size()];
		int n = 0;
		double totalThruput = 0.0;
		double newLineSG = 0.0;
		// n advances for disabled devices too, so the arrays stay aligned with lineDevices.
		// Disabled entries stay 0.
		for (LineDevice ld : lineDevices) {
			if (ld.getState() != DeviceState.DISABLED) {
				specificGravities[n] = ld.getSG();
				if (ld.getTargetPercent() <= 0) {
					percents[n] = parseNumber(layerPercentFields[n].getText())
							/ 100.0;
				} else {
					// Target percent is in tenths of a percent: 255 becomes a fraction of 0.255.
					// When it is 0 or less, the typed percent field is used instead.
					percents[n] = ld.getTargetPercent() / 1000.0;
				}
				if (specificGravities[n] != 0) {
					// Thruput divided by SG sums volume over the layers. It is the total that each
					// yield tag uses for its percent.
					totalThruput += ld.getThruput() / specificGravities[n];
					// The line SG is the percent-weighted sum: 0.6 * 0.92 + 0.4 * 0.95 = 0.932.
					newLineSG += percents[n] * specificGravities[n];
				}
				if (specificGravities[n] == 0)
					sgIsZero = true;
				if (percents[n] == 0)
					thruputIsZero = true;
			}
			n++;
		}
		// set new sg for this layer locally:
		src.setText(nf3.format(value));
		// set new sg of layer on server:
		try {
			// The server takes SG in thousandths, truncated: 0.918 becomes 918.
			connection.server.setLayerSG(line, lineDevices.get(i).getId(),
					(int) (value * 1000));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// if all layers have a target percent and sg, recalculate
		// the values per blender.
		if ((allDevicesLocked()) && (!thruputIsZero) && (!sgIsZero)
				&& (value != 0) && (specificGravities[i] != 0)
				&& (percents[i] != 0)) {
			calcSpecGrPerBlender(value, i);
		}
		for (int j = 0; j < lineDevices.size(); j++) {
			percentYieldTag[j].setTotalVolume(totalThruput);
			showLayerPercent(j, percentYieldTag[j].getDisplayValue());
		}
		// If any enabled layer has SG 0, the line SG and yield preview are left unchanged.
		if (!sgIsZero) {
			lineSGValue = newLineSG;
			lineSGField.setText(nf3.format(lineSGValue));
			updateYield(lineSGValue, 5, true);
		}
	}

	private boolean setTCV(double value) {
		if (value >= 10.0) {
			showMessageBox(getMsg("Error"),
					getMsg("Invalid voltage value"), getMsg("OK"));
			return false;
		}
		// Truncated to hundredths: 2.555 becomes 255. It is stored before sending, so it stays
		// even when the send fails.
		lineVoltage = (int) (value * 100.0);
		try {
			String id = getEventId();
			if (!connection.server.sendParameter(connection.clientId,
					getMasterDeviceId(), "TCV", lineVoltage, id)) {
				showMessageBox(getMsg("Error"),
						getMsg("Failed to set voltage"), getMsg("OK"));
				return false;
			}
			eventMonitor.addRow(new KeyCell(new ResponseKey(id, 6)),
					new JLabel("TCV"), new JLabel("" + value), new JLabel(""
							+ getMasterDeviceId()), new StatusCell());
		} catch (RemoteException e) {
		}
		return true;
	}

	private boolean setVoltage(double value) {
		if (value >= 10.0) {
			showMessageBox(getMsg("Error"),
					getMsg("Invalid voltage value"), getMsg("OK"));
			return false;
		}
		lineVoltage = (int) (value * 100.0);
		try {
			String id = getEventId();
			if (!connection.server.setDownStreamVoltage(connection.clientId,
					getMasterDeviceId(), lineVoltage, id)) {
				showMessageBox(getMsg("Error"),
						getMsg("Failed to set voltage"), getMsg("OK"));
				return false;
			}
			logEvent(id, 5, "/icons/tcv.GIF", String.valueOf(value), getMasterDeviceId());
		} catch (RemoteException e) {
		}
		return true;
	}

	private boolean setLineYield(String line, double value) {
		double oldTargetYield = 0.0;
		oldTargetYield = parseNumber(lineTargetYieldField.getText());
		int choice = JOptionPane.showConfirmDialog(getDesktopPane()
				.getTopLevelAncestor(), String.format(getMsg("Change target Yield from %s %s/%s to %s %s/%s?"), nf2
				.format(oldTargetYield), getMsg("grs"), lengthUnit, nf2.format(value),
				getMsg("grs"), lengthUnit),
				getMsg("Attention"), JOptionPane.YES_NO_OPTION);
		// Only YES_OPTION (0) goes on. "No" or closing the dialog returns false, so
		// keyOKButton_Clicked skips updateDSFields.
		if (choice != 0) {
			return false;
		}
		// The value is rounded half-up to two decimals, and a nonzero third decimal is added when
		// the second is 0: 12.345 becomes 12.35, while 12.3 becomes 12.30 and is sent as 12.301.
		BigDecimal bigDecimal = BigDecimal.valueOf(value).setScale(2,
				RoundingMode.HALF_UP);

		String tmp = bigDecimal.toString();
		String lastChar = tmp.substring(tmp.length() - 1);
		double newValue = bigDecimal.doubleValue();
		if (lastChar.equals("0"))
			newValue += 0.001;

		// Under gauge control the yield is sent only when lineRules[2] is 1. Otherwise the method
		// falls through to return true without sending anything.
		if (!gaugeControl || lineRules[2] == 1) {
			XCMode lineMode = getLineMode();
			if (lineMode == XCMode.YIELD_D) {
				try {
					String id = getEventId();
					if (connection.server.setTargetYield(connection.clientId,
							line, newValue, id)) {

						LineDevice master = getMasterDevice();
						if (master != null && allDevicesLocked()) {
							ShadowBlender shadow = connection.server
									.getShadowBlender(connection.clientId,
											master.getId());
							// For an MGF_PLUS master the yield is sent a second time with the same
							// event id and also stored as the extended yield on the shadow
							// blender.
							if (shadow.getDeviceType().equals(
									DeviceType.MGF_PLUS)) {
								double truncated = ((long) (newValue * 1000.0)) / 1000.0;
								connection.server.setTargetYield(
										connection.clientId, line, newValue, id);
								shadow.setYieldExtended(newValue);
							}
						}
						// The field shows the typed value formatted to two decimals, not the
						// adjusted newValue that was sent.
						String value_s = nf2.format(value);
						lineTargetYieldField.setText(value_s);
						if (allDevicesLocked())
							logEvent(id, 4, "/icons/yield.GIF", value_s, getMasterDeviceId());
						return true;
					} else {
						showMessageBox(getMsg("Error"),
								getMsg("Failed to send new yield"), getMsg("OK"));
						return false;
					}
				} catch (RemoteException e) {
				}
			} else if (lineMode == XCMode.YIELD_X || lineMode == XCMode.YIELD_T) {
				try {
					String id = getEventId();
					if (connection.server.setTargetYield(connection.clientId,
							line, newValue, id)) {
						LineDevice master = getMasterDevice();
						if (master != null && allDevicesLocked()) {
							ShadowBlender shadow = connection.server
									.getShadowBlender(connection.clientId,
											master.getId());
							if (shadow.getDeviceType().equals(
									DeviceType.MGF_PLUS)) {
								double truncated = ((long) (newValue * 1000.0)) / 1000.0;
								shadow.setYieldExtended(newValue);
							}
						}
						String value_s = nf2.format(value);
						lineTargetYieldField.setText(value_s);
						if (allDevicesLocked())
							logEvent(id, 4, "/icons/yield.GIF", value_s, getMasterDeviceId());
						return true;
					} else {
						showMessageBox(getMsg("Error"),
								getMsg("Failed to send new yield"), getMsg("OK"));
						return false;
					}
				} catch (RemoteException e) {
				}
			}
		}
		// Also reached when the line is in no yield mode or a remote call threw, so the caller
		// still refreshes the fields.
		return true;
	}

}
