package dac.screens.yield;

import com.maguire.gg.client.LineItem;
import com.maguire.gg.client.LineList;
import com.maguire.gg.client.Utils;
import com.maguire.gg.common.DeviceState;
import com.maguire.gg.common.DeviceType;
import com.maguire.gg.common.XCMode;
import dac.awt.KeyCell;
import dac.awt.StatusCell;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.ChipVersion;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.ExtrusionLineData;
import dac.data.ExtrusionLineState;
import dac.data.LineData;
import dac.data.LineKey;
import dac.data.ResponseKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.data.VersionInfo;
import dac.remote.ServerConnection;
import dac.screens.EventMonitor;
import dac.screens.Screen;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Screen for the Downstream Mode (Extrusion and Yield).
 */
public class DNSScreen extends JInternalFrame implements Screen,
		ActionListener, MouseListener, KeypadDisplayPanel.Listener,
		MessageBoxPanel.Listener {
	private ServerConnection connection;
	
	private EventMonitor eventMonitor;
	private JComboBox<ComboItem> lines;
	
	private static class ComboItem {
		private final String lineOrDesc;

		/**
		 * Names of 20 or more characters keep only their first 20.
		 */
		ComboItem(String lineOrDesc) {
			if(lineOrDesc.length()>=20)
				lineOrDesc = lineOrDesc.substring(0,20);

			this.lineOrDesc = lineOrDesc;
		}

		public String toString() {
			return lineOrDesc;
		}
	}
	
	private int eventCounter = 1;
	
	private TotalThruput lineThruputField;
	private JLabel lineModeLabel;
	private XCField lineVoltageField;
	private JLabel lineVoltageUnits;
	private XCField lineTargetSpeedField;
	private LineSpeed lineSpeedField;
	private XCField lineTargetYieldField;
	private YieldTag lineYieldField;
	private JLabel lineGaugeLabel;
	private XCField lineGaugeField;
	private JLabel lineGaugeUnits;
	private XCField[] layerPercentFields;
	private XCField[] layerOffsetFields;
	private JLabel[] layerSGLabels;
	private XCField[] layerSGFields;
	private JLabel[] layerOffsetLabels;
	private JLabel lineVoltageLabel;
	private JPanel[] devicePanels;
	private JPanel panel4Blenders;
	private JPanel lineControlPanel;
	private JPanel lineThroughputPanel;
	private JPanel yieldCalculatorPanel;

	private int wtUnit;
	private double multiplier;
	
	private final ArrayList<LineDevice> lineDevices;
	private NumberFormat nf1;
	private NumberFormat nf2;

	private final ArrayList<DNSBlender> listeners;
	
	private XCField lineSGField;

	private MessageBoxPanel mbx;
	private Color hdColor;
	private ModalGlassPane modalPane;
	
	private boolean autoCalcSG;
	private boolean overrideLineSG;
	private boolean[] overrideMachineSGs;
	private boolean layFlat;
	
	private JPanel trimControlPanel;
	
	private boolean gaugeControl = false;
	private boolean sheetControl = false;
	private boolean trimControl = false;
	private double trimPct;
	private int trimPrimaryId = -1;
	private boolean useLayerOffsets;
	private float targetGauge;
	private float gaugeWidth;
	private float sheetWidth;
	private float sheetWeight;
	 
	private final int[] lineRules = new int[3];
	
	private void resetDSFields() {
		int ptr = 0;
		int cpl = 0;
		long totalThruput = 0L;
		for (LineDevice device : lineDevices)
			totalThruput += device.getThruput();
		XCMode lineMode = getLineMode();
		
		setLineModeLabel(lineMode);
		
		// each mode also runs the setup of the modes below it
		switch (lineMode) {
			
			case YIELD_X:
			case YIELD_T:
				lineVoltageField.setVisible(lineMode == XCMode.YIELD_T);
				lineVoltageLabel.setVisible(lineMode == XCMode.YIELD_T);
				lineVoltageUnits.setVisible(lineMode == XCMode.YIELD_T);
			case YIELD_D:
				try {
					LineDevice masterDevice = getMasterDevice();

					if (masterDevice != null) {
						masterDevice.addLineSpeedListener(lineSpeedField);

						lineSpeedField.setId(masterDevice.getId());

						cpl = masterDevice.getCPL();
						lineSpeedField.setCPL(cpl);

						ptr = masterDevice.getPTR();
						lineSpeedField.setPTR(ptr);

						lineSpeedField.setVisible(true);
						lineModeLabel.setVisible(true);

						String selectedLineName = getSelectedLineName();
						VersionInfo version = connection.server
								.getVersion(masterDevice.getId());
						
						int targetSpeed = 0;
						
						// 61: command for reading the target line speed
						if(ChipVersion.isCommandImplemented(61, version.version))
							targetSpeed = connection.server
								.getTargetLineSpeed(selectedLineName);
						else if(allDevicesLocked())
							targetSpeed = connection.server.getPTR(getMasterDeviceId()) / 10;

						double lineSpeed = 0;
						// Converts to line speed: target 500 with CPL 100 gives 300. A CPL of 0
						// leaves it at 0.
						if (masterDevice.getCPL() != 0)
							lineSpeed = (double) targetSpeed
									/ masterDevice.getCPL() * 60;


						double targetYield = connection.server
								.getTargetYield(selectedLineName);

						lineTargetSpeedField.setText(nf1.format(lineSpeed));
						lineTargetYieldField.setText(nf2.format(targetYield));
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			case MULTIPLICITY:
				if (lineMode == XCMode.MULTIPLICITY) {
					showMessageBox(getMsg("Attention"),
							getMsg("Multiple blenders in down stream mode"),
							getMsg("Ok"));
					// Index 0 is the "Select a line" entry, so this deselects the line.
					lines.setSelectedIndex(0);
				}

				// Either value being 0 gives 0 instead of dividing.
				double lineSpeed = ptr != 0 && cpl != 0 ? (double) ptr / cpl
						: 0;

				if (lineMode == XCMode.YIELD_X || lineMode == XCMode.YIELD_T) {
					lineYieldField.setLineThruput(totalThruput);
					lineYieldField.setLineSpeed(lineSpeed);

					lineThruputField.addYieldListener(lineYieldField);
					lineSpeedField.addYieldListener(lineYieldField);

					lineGaugeLabel.setVisible(false);
					lineGaugeField.setVisible(false);
					lineGaugeUnits.setVisible(false);

					if (lineMode == XCMode.YIELD_X)
						lineTargetSpeedField.setVisible(false);
				} else {
					lineThruputField.addYieldListener(lineYieldField);
					lineSpeedField.addYieldListener(lineYieldField);

					lineYieldField.setLineThruput(totalThruput);
					lineYieldField.setLineSpeed(lineSpeed);
					
					lineGaugeField.setVisible(gaugeControl);
					lineGaugeUnits.setVisible(gaugeControl);
					lineGaugeLabel.setVisible(gaugeControl);
				}
				
				lineControlPanel.setVisible(true);
				
				showYieldCalculator();
				
			case EXTRUSION:
				for (LineDevice device : lineDevices)
					device.addThruputListener(lineThruputField);

				lineThruputField.setBlenders(lineDevices);
				lineThruputField.setTotalThruput(totalThruput);

				lineThroughputPanel.setVisible(true);
			default:
				break;
		}
	}

	private void showYieldCalculator() {
		if (gaugeControl)
			((CardLayout) yieldCalculatorPanel.getLayout()).show(
					yieldCalculatorPanel, "GaugeControl");
		else if (sheetControl)
			((CardLayout) yieldCalculatorPanel.getLayout()).show(
					yieldCalculatorPanel, "SheetControl");

		// Shown only with a master device id above 0, and only for sheet control, or for gauge
		// control in Yield-D mode. Gauge control takes the card before sheet control.
		yieldCalculatorPanel.setVisible(getMasterDeviceId() > 0
				&& (sheetControl || (gaugeControl && getLineMode() == XCMode.YIELD_D)));
	}

	private void setLineModeLabel(XCMode mode) {
		String text = "";
		
		switch(mode) {
			case YIELD_D:
				text = getMsg("Yield-D Mode");
				break;
				
			case YIELD_X:
				text = getMsg("Yield-X Mode");
				break;
				
			case YIELD_T:
				text = getMsg("Yield-T Mode");
				break;
				
			// Modes other than the three yield modes hide the label and leave its text empty.
			default:
				lineModeLabel.setVisible(false);
				break;
				
		}
		
		lineModeLabel.setText(text);
	}

	private void loadLines() {
		LineList list = LineList.get();

		// The placeholder sits at index 0, so line items start at index 1.
		lines.addItem(new ComboItem(getMsg("Select a line")));

		for (int i = 0; i < list.getSize(); i++) {
			LineItem element = list.getElementAt(i);
			lines.addItem(new ComboItem(element.key.getName()));
		}
	}

	/**
	 * Returns "" when nothing is selected; with index 0 selected it returns the placeholder text.
	 */
	private String getSelectedLineName() {
		ComboItem element = lines.getItemAt(lines.getSelectedIndex());
		if (element != null)
			return element.toString();
		else
			return "";
	}
	
	/**
	 * Null or unparseable text gives 0. English locale: '.' is the decimal point and ',' is
	 * grouping.
	 */
	private double parseNumber(String value) {
		
		if(value == null)
			return 0;
		
		double res = 0;

		try {
			value = value.trim();
			NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
			nf.setMinimumFractionDigits(10);
			nf.setMaximumFractionDigits(10);

			Number num = nf.parse(value);

			res = num.doubleValue();
		} catch (ParseException e) {
			return 0;
		}
		
		return res;
	}

	private void adjustTP(double targetThruput) {
		double sumLayor;

		double[] specGr = new double[lineDevices.size()];
		double[] percentLayor = new double[lineDevices.size()];
		
		sumLayor = 0;

		for (int i = 0; i < lineDevices.size(); i++) {
			LineDevice device = lineDevices.get(i);
			
			if (device.getState() == DeviceState.DISABLED)
				continue;
			
			specGr[i] = device.getSG();
			
			percentLayor[i] = parseNumber(layerPercentFields[i].getText()) / 100;
			
			sumLayor += (percentLayor[i] * specGr[i]);
		}

		// Scale factor so the enabled devices together reach the target: target 1000, layers 60%
		// at SG 1.0 and 40% at SG 1.5 give sumLayor 1.2, x 833.3, and 500 for each device.
		double x = targetThruput / sumLayor;

		// Only devices with XC state 1 are sent a value. The first failed send stops the loop, and
		// devices already sent keep their new values. A RemoteException is logged and the loop
		// moves on.
		for (int i = 0; i < lineDevices.size(); i++) {
			LineDevice device = lineDevices.get(i);

			if (device.getXCState() == 1) {
				long thruput = (long) (x * percentLayor[i] * specGr[i]);

				try {
					String eventId = getEventId();
					
					if(sendThroughput(device, thruput, eventId)) {
						logEvent(eventId, 3, "/icons/thruput.GIF", nf2.format(thruput * multiplier), device.getId());
					} else {
						showMessageBox(getMsg("Error"),
								getMsg("Failed to set thruput"), getMsg("OK"));

						return;
					}
				} catch (RemoteException e) {
					System.err.println("(DNSScreen:adjustTP):");
					e.printStackTrace();
				}
			}
		}
	}

	

	/**
	 * Sets one device's throughput from the others: their volume (thruput / SG) divided by their
	 * share of the layers estimates the line volume, which is then scaled by this device's share
	 * and SG.
	 */
	private void calcSpecGrPerBlender(double currentSG, int currentDeviceIndex) {
		if (lineDevices.get(currentDeviceIndex).getState() == DeviceState.DISABLED)
			return;

		double sumLayor;
		double sum = 0;
		double targetThruput = 0;

		double[] percentLayor = new double[lineDevices.size()];
		double[] specGr = new double[lineDevices.size()];
		double sumSpecGr;

		sumLayor = 0;
		sumSpecGr = 0;

		for (int i = 0; i < lineDevices.size(); i++) {
			LineDevice device = lineDevices.get(i);
			
			if (device.getState() == DeviceState.DISABLED)
				continue;

			specGr[i] = (i == currentDeviceIndex) ? currentSG : (device.getSG());

			// A positive target percent is in thousandths (250 gives 0.25); otherwise the screen
			// field's percent is used.
			if(device.getTargetPercent()<=0)
				percentLayor[i] = parseNumber(layerPercentFields[i].getText()) / 100;
			else
				percentLayor[i] = (double)device.getTargetPercent()/1000.0;
		}
		

		for (int i = 0; i < lineDevices.size(); i++) {
			if (i != currentDeviceIndex) {
				LineDevice device = lineDevices.get(i);

				sum += (device.getThruput() / specGr[i]);
				sumLayor += percentLayor[i];
			}
			sumSpecGr += specGr[i];
		}

		if (sumLayor != 0)
			sum /= sumLayor;

		// Uses the line's target speed, gauge width and target gauge. A lay-flat width counts both
		// sides, so it is doubled. CPL 30 gives cplFactor 2.
		if (sum == 0) { // the other devices give no throughput, so it is taken from the line targets
			try {
				String selectedLineName = getSelectedLineName();
				double lineSpeed = connection.server
						.getTargetLineSpeed(selectedLineName);
				double gaugeWidth = connection.server
						.getLineGaugeWidth(selectedLineName);
				if (layFlat)
					gaugeWidth *= 2;

				double targetGauge = connection.server
						.getLineTargetGauge(selectedLineName);
				double gaugeWeightPerSI = gaugeWidth * targetGauge * currentSG
						/ 100;
				double cpl = connection.server.getCPL(getMasterDeviceId());
				double cplFactor = 60 / cpl;

				lineSpeed = lineSpeed * cplFactor;

				targetThruput = 60 * lineSpeed * gaugeWeightPerSI;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			targetThruput = percentLayor[currentDeviceIndex] * sum
					* specGr[currentDeviceIndex];
		}

		try {
			LineDevice device = lineDevices.get(currentDeviceIndex);
			long thruput = (long) trimThroughput(targetThruput,
					sum / sumSpecGr, device.getId());
			String eventId = getEventId();
			
			if(sendThroughput(device, thruput, eventId)) {
				double calc = thruput * multiplier;
				logEvent(eventId, 3, "/icons/thruput.GIF", nf2.format(calc), device.getId());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Grosses the throughput up so the net after trim matches the request: trimPct 10 gives pct
	 * 0.9, so 900 becomes 1000. The trim primary device gives back the extra on adjust: adjust 90
	 * gives 100 - 90 = 10, so 990.
	 */
	private double trimThroughput(double thruput, double adjust, int deviceId) {
		double pct = 1-(trimPct/100.0);
		
		thruput = thruput/pct;
		if(deviceId==trimPrimaryId)
			thruput = thruput - (adjust/pct-adjust);
		
		return thruput;
	}
	
	/**
	 * Inverse of trimThroughput, applied only when all devices are locked; otherwise the value is
	 * returned unchanged.
	 */
	private double unTrimThroughput(double thruput, double adjust, int deviceId) {
		if(allDevicesLocked()) {
			double pct = 1-(trimPct/100.0);
			if(deviceId==trimPrimaryId)
				thruput = thruput + (adjust/pct-adjust);
			
			return thruput * pct;
		} else
			return thruput;
	}
	
	private boolean sendThroughput(LineDevice device, double thruput, String eventId) throws RemoteException {
		
		int layerOffset = device.getLayerOffset();
		
		// The offset is in hundredths of a percent: 250 cuts 1000 to 975.
		if(device.needsOffsetAdjustment() && layerOffset>0)
			thruput = Math.round(thruput*(1-(double)layerOffset/10000.0));
			
		long value = (long)thruput;
		
		// MGF_PLUS devices take the extended call.
		if(device.getMachineType().equals(DeviceType.MGF_PLUS))
			return connection.server.sendThruputExtended(connection.clientId,device.getId(),value,eventId);
		else
			return connection.server.sendThruput(
					connection.clientId, device.getId(), value, eventId);

	}
	
	private boolean sendThroughput(int deviceId, long thruput, String eventId) throws RemoteException {
		for(LineDevice device: lineDevices)	
			if(device.getId()==deviceId)
				return sendThroughput(device, thruput, eventId);
		
		// False when no listed device has this id.
		return false;
	}
	
	/**
	 * Host, class name and a per-instance counter starting at 1; each call uses up a number.
	 */
	private String getEventId() {
		String user;
		
		try {
			user = InetAddress.getLocalHost().toString();
		} catch (UnknownHostException e) {
			user = "unknown";
		}

		return user + getClass().getName() + (eventCounter++);
	} 

	private void logEvent(String eventId, int line, String imagePath,
			String eventText, int deviceId) {
		eventMonitor.addRow(
				new KeyCell(new ResponseKey(eventId, line)),
				new JLabel(new ImageIcon(getClass().getResource(imagePath))),
				new JLabel(eventText), new JLabel(String.valueOf(deviceId)),
				new StatusCell());
	}

	/**
	 * Replaces any previous box reference. The box is centred on the frame and shown over a modal
	 * glass pane.
	 */
	private void showMessageBox(String header, String text, String button) {
		mbx = new MessageBoxPanel(header, text, button, hdColor);
		mbx.addMessageBoxListener(this);
		mbx.setLocation((getWidth() - mbx.getWidth()) / 2,
				(getHeight() - mbx.getHeight()) / 2);
		modalPane.add(mbx);
		modalPane.setVisible(true);
		getGlassPane().setVisible(true);
	}

	@Override
	public void databaseActionPerformed(final DatabaseAction action) {

		if (action.getDatabaseCode() != 10001
				&& action.getDatabaseCode() != 7
				&& action.getDatabaseCode() != 3
				&& action.getDatabaseCode() != 0
				&& action.getDatabaseCode() != 99999
				&& action.getDatabaseCode() != 123) {
			return;
		}

		// Every return inside this block also skips the panel validation and the forwarding to the
		// DNSBlender listeners below.
		synchronized (lineDevices) {

			if (action.getDatabaseCode() == 0) { // blender table
				
				if(lineDevices.isEmpty())
					return;

				doBlenderAction((BlenderKey) action.getKey(),
						(BlenderData) action.getData());
			}
			else if(action.getDatabaseCode() == 123) { // shadow blender
				if(lineDevices.isEmpty())
					return;
				
				doBlenderUpdate((ShadowBlender)action.getData());
			}

			else if (action.getDatabaseCode() == 10001) { // setup table

				SetupKey key = (SetupKey) action.getKey();
				SetupData data = (SetupData) action.getData();
				
				if (key.getId() == 4) { // weight units
					// An unchanged weight unit is ignored.
					if (((SetupData) action.getData()).getInt() == wtUnit)
						return;

					initWtUnit(data.getInt());
					
					// Re-applies the stored gauge and sheet values and device tags once the new
					// unit is set.
					setTargetGauge(targetGauge);
					setGaugeWidth(gaugeWidth);
					setSheetWidth(sheetWidth);
					setSheetWeight(sheetWeight);
					
					for(LineDevice device:lineDevices) {
						updateDeviceTags(device.getId());
						
						if(device.getId() == getMasterDeviceId())
							updateDSFields();
					}
				}
				else if(key.getId() == 2000074) { // screen color
					Color color =  new Color(data.getInt());
					hdColor = Utils.adjustColor(color);
					getContentPane().setBackground(color);
				}
				else if(key.getId() == 2000076) // screen text color
					getContentPane().setForeground(new Color(data.getInt()));
				
			} else if (action.getDatabaseCode() == 3) { // line table

				LineKey key = (LineKey) action.getKey();
				LineData data = (LineData) action.getData();

				int lineIdx = -1;
				for (int i = 0; i < lines.getItemCount(); i++) {
					ComboItem element = lines.getItemAt(i);
					if (element.lineOrDesc
							.equals(key.getName())) {
						lineIdx = i;
						break;
					}
				}

				if (action.getMethod() == DatabaseMethod.DELETE) {
					// Index 0 is the placeholder and is never removed. A selected line is
					// deselected before its item is removed.
					if (lineIdx > 0) {
						if (lines.getSelectedIndex() == lineIdx)
							lines.setSelectedIndex(0);

						lines.removeItemAt(lineIdx);
					}
				} else if (action.getMethod().isUpdate()) {
					if (lineIdx < 0)
						lines.addItem(new ComboItem(key.getName()));
					else if (lineIdx == lines.getSelectedIndex()) {
						
						// Snapshots the devices before clearScreen and createDSFields rebuild
						// them; overrides are then matched back by device id, not by position.
						LineDevice[] ld = new LineDevice[lineDevices.size()];
						
						for(int i = 0; i < lineDevices.size(); i++)
							ld[i] = lineDevices.get(i);
						
						String lineSpecGrText = lineSGField.getText().trim();
						
						boolean lineOverride = overrideLineSG;
						
						// keep the user's specific gravity overrides across the rebuild
						String[] spText = new String[ld.length];
						boolean[] spFlags = new boolean[ld.length];
						for(int i = 0; i < ld.length; i++){
							if(overrideMachineSGs[i]){
								spText[i] = layerSGFields[i].getText().trim();
								spFlags[i] = overrideMachineSGs[i];
							}
						}
						
						clearScreen();
						
						// The line record carries 12 rule ids for building the fields.
						short[] ruleList = new short[12];
						for(int i = 0; i < 12; i++)
							ruleList[i] = data.getId(i);
						
						createDSFields(ruleList);
						
						for(int i = 0; i < ld.length; i++) {
							for(int j = 0; j < lineDevices.size(); j++) {
								if(lineDevices.get(j).getId() == ld[i].getId()) {
									// This reads autoCalcSG as it was before this update, because
									// it is reassigned only after the rebuild.
									if(!autoCalcSG && spFlags[i]) {
										layerSGFields[j].setText(spText[i]);
										overrideMachineSGs[j] = spFlags[i];
									}
								}
							}
						}
						if(lineOverride)
							lineSGField.setText(lineSpecGrText);
						
						autoCalcSG = data.getSpecificGravity() == 0;

						layFlat= data.getWidthType()==1;
						
						lineRules[0] = data.getRule(0);
						lineRules[1] = data.getRule(1);
						lineRules[2] = data.getRule(2);
						
						
					}
				}
			} else if (action.getDatabaseCode() == 7) {
				doSetupAction(action);
			} else if (action.getDatabaseCode() == 99999) { // line state

				ExtrusionLineData data = (ExtrusionLineData) action.getData();
				ExtrusionLineState lineState = data.getState();
				String selectedLineName = getSelectedLineName();
				// State for any line other than the selected one is ignored; names are compared
				// after trimming.
				if (!lineState.getName().trim().equals(selectedLineName.trim()))
					return;

				doLineEvent(lineState);

			}
		}
		
		if(panel4Blenders!=null)
			panel4Blenders.validate();
		
		synchronized (listeners) {
			for(DNSBlender blender:listeners)
				blender.databaseActionPerformed(action);
		}
	}
	private void doSetupAction(DatabaseAction action) {
		
		// Only updates are handled; other methods are ignored.
		if(!action.getMethod().isUpdate())
			return;
		
		long key = ((SetupKey)(SetupKey)action.getKey()).getId();
		
		if(key==46L) { // gauge control
			gaugeControl = ((SetupData)(SetupData)action.getData()).getB();
			// The gauge fields are only toggled in Yield-D mode, but the per-device SG fields
			// always follow gauge control.
			if (getLineMode() == XCMode.YIELD_D) {
				showYieldCalculator();

				lineGaugeField.setVisible(gaugeControl);
				lineGaugeUnits.setVisible(gaugeControl);
				lineGaugeLabel.setVisible(gaugeControl);
			}

			for(int i=0; i< lineDevices.size();i++) {
				layerSGLabels[i].setVisible(gaugeControl);
				layerSGFields[i].setVisible(gaugeControl);
				
				devicePanels[i].validate();
			}
		}
		else if(key==52L) { // sheet control
			sheetControl = ((SetupData)(SetupData)action.getData()).getB();
			showYieldCalculator();
		} else if (key == 48L) { // trim control
			trimControl = ((SetupData)(SetupData)action.getData()).getB();
			trimControlPanel.setVisible(trimControl);
		} else if (key == 50L) { // layer offsets
			useLayerOffsets = ((SetupData)(SetupData)action.getData()).getB();

			for(int i=0; i< lineDevices.size();i++) {
				layerOffsetLabels[i].setVisible(useLayerOffsets);
				layerOffsetFields[i].setVisible(useLayerOffsets);
				
				devicePanels[i].validate();
			}
		}
	}
	
}
