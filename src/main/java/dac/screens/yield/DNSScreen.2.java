package dac.screens.yield;

import dac.G2Prefs;
import dac.awt.KeyCell;
import dac.awt.StatusCell;
import dac.data.ResponseKey;
import dac.data.ShadowBlender;
import dac.remote.ServerConnection;
import dac.screens.EventMonitor;
import dac.screens.Screen;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class DNSScreen extends JInternalFrame implements Screen, ActionListener, MouseListener, KeypadDisplayPanel.Listener, MessageBoxPanel.Listener {

	private static final Color BLUE = new Color(192, 192, 255);
	private ServerConnection connection;
	private EventMonitor eventMonitor;
	private TotalThruput lineThruputField;
	private JLabel lineModeLabel;
	private XCField lineVoltageField;
	private XCField lineTargetSpeedField;
	private LineSpeed lineSpeedField;
	private XCField lineTargetYieldField;
	private YieldTag lineYieldField;
	private XCField[] layerPercentTargetFields;
	private XCField[] layerOffsetFields;
	private PercentageTag[] percentTag;
	private JLabel imageLabel;
	private DNSCanvas canvas;
	private JPanel[] devicePanels;
	private JPanel lineControlPanel;
	private JPanel lineThroughputPanel;
	private JPanel yieldCalculatorPanel;
	private double multiplier;
	private final ArrayList<LineDevice> lineDevices;
	private NumberFormat nf1;
	private NumberFormat nf2;
	private XCField lineSGField;
	private XCField gaugeWidthField;
	private JLabel gaugeWidthUnits;
	private XCField lineTargetGaugeField;
	private JLabel lineTargetGaugeUnits;
	private XCField lineCalcYieldField;
	private JLabel lineCalcYieldUnits;
	private XCField sheetWidthField;
	private JLabel sheetWidthUnits;
	private XCField sheetWeightField;
	private JLabel sheetWeightUnits;
	private XCField sheetCalcYieldField;
	private JLabel sheetCalcYieldUnits;
	private boolean overrideLineSG;
	private boolean[] overrideMachineSGs;
	private JPanel trimControlPanel;
	private XCField trimValueLabel;
	private JPanel lockPanel;
	private JButton autoButton;
	private JButton manualButton;
	private boolean gaugeControl = false;

	private JPanel createThroughputPanel() {
		
		Font font = new Font("SansSerif", Font.BOLD, 16);
		
		JLabel label = new JLabel(getMsg("Total Throughput"));
		label.setFont(font);
		
		lineThruputField = new TotalThruput();
		lineThruputField.setFont(font);
		lineThruputField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		
		// Minimum, maximum and preferred size are all the same, so the field keeps one size
		// however long its value gets.
		Dimension d = new Dimension(200, 28);
		lineThruputField.setMaximumSize(d);
		lineThruputField.setMinimumSize(d);
		lineThruputField.setPreferredSize(d);
		
		lineThruputField.addMouseListener(this);
		
		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);
		
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0, 0, 5, 5);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0.0D;
		c.weighty = 0.0D;
		
		p.add(label, c);
		
		c.insets = new Insets(0, 0, 5, 5);
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.NONE;
		
		p.add(lineThruputField, c);
		
		return p;
	}

	private JPanel createGaugeControlPanel() {
		
		JLabel label = createLabel(getMsg("Specific Gravity"), SwingConstants.TRAILING);
		
		XCField xcf = new XCField("", SwingConstants.TRAILING);
		xcf.setForeground(Color.RED);
		xcf.setMinimumSize(new Dimension(70, 20));
		xcf.setPreferredSize(new Dimension(70, 20));
		xcf.addMouseListener(this);
		lineSGField = xcf;
		
		JLabel label2 = new JLabel();
		// HTML is used so the 3 of the unit can be drawn as a superscript.
		label2.setText("<html>" + getMsg("g/cm") + "<sup>3</sup></html>");
		label2.setFont(G2Prefs.LABEL_FONT);
		
		JLabel label_3 = createLabel(getMsg("Width"), SwingConstants.TRAILING);
		
		xcf = new XCField("", SwingConstants.TRAILING);
		xcf.setBackground(Color.GREEN);
		xcf.setMinimumSize(new Dimension(70, 20));
		xcf.setPreferredSize(new Dimension(70, 20));
		xcf.addMouseListener(this);
		
		gaugeWidthField = xcf;
		gaugeWidthUnits = createLabel("", SwingConstants.LEADING);
		
		JLabel label_5 = createLabel(getMsg("Gauge"), SwingConstants.TRAILING);
		
		xcf = new XCField("", SwingConstants.TRAILING);
		xcf.setBackground(Color.GREEN);
		xcf.setMinimumSize(new Dimension(70, 20));
		xcf.setPreferredSize(new Dimension(70, 20));
		xcf.addMouseListener(this);
		
		lineTargetGaugeField = xcf;
		lineTargetGaugeUnits = createLabel("", SwingConstants.LEADING);
		
		JLabel label_6 = createLabel(getMsg("Calculated Yield"), SwingConstants.LEADING);
		
		xcf = new XCField("", SwingConstants.TRAILING);
		xcf.setMinimumSize(new Dimension(70, 20));
		xcf.setPreferredSize(new Dimension(70, 20));
		lineCalcYieldField = xcf;
		lineCalcYieldUnits = createLabel("", SwingConstants.LEADING);
		
		JPanel p = new JPanel(new GridBagLayout());
		p.setBackground(BLUE);
		p.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		
		// The one constraints object is reused for every add. Each later add must reset any field
		// an earlier add changed, such as weightx back to 0 or gridheight back to 1.
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 5, 2, 2);
		c.gridx = 0;
		c.gridy = 0;
		c.weighty = 0.0D;
		c.gridwidth = 2;
		c.gridheight = 1;
		
		p.add(label, c);
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 2, 2, 2);
		c.gridx = 2;
		c.gridwidth = 1;
		c.weightx = 1.0D;
		p.add(lineSGField, c);
		
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 2, 2, 5);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 3;
		c.weightx = 0.0D;
		p.add(label2, c);
		
		// The calculator icon spans the Width and Gauge rows (gridheight 2).
		JLabel label_7 = new JLabel(new ImageIcon(this.getClass().getResource("/icons/calc.gif")));
		
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2, 5, 2, 2);
		c.weighty = 0.0D;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 2;
		p.add(label_7, c);
		
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2, 2, 2, 2);
		c.weighty = 0.0D;
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		p.add(label_3, c);
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 2;
		c.weightx = 1.0D;
		p.add(gaugeWidthField, c);
		
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2, 2, 2, 5);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 3;
		c.weightx = 0.0D;
		p.add(gaugeWidthUnits, c);
		
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2, 2, 2, 2);
		c.gridx = 1;
		c.gridy = 2;
		c.gridwidth = 1;
		p.add(label_5, c);
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 2;
		c.weightx = 1.0D;
		p.add(lineTargetGaugeField, c);
		
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2, 2, 2, 5);
		c.anchor = GridBagConstraints.SOUTHWEST;
		c.gridx = 3;
		c.weightx = 0.0D;
		p.add(lineTargetGaugeUnits, c);
		
		c.insets = new Insets(5, 2, 5, 2);
		c.anchor = GridBagConstraints.EAST;
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 2;
		p.add(label_6, c);
		
		c.insets = new Insets(2, 2, 5, 2);
		c.gridwidth = 1;
		c.gridx = 2;
		c.weightx = 1.0D;
		c.fill = GridBagConstraints.HORIZONTAL;
		p.add(lineCalcYieldField, c);
		
		c.insets = new Insets(2, 2, 5, 5);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 3;
		c.weightx = 0.0D;
		p.add(lineCalcYieldUnits, c);
		
		return p;
	}
	
	private JPanel createSheetControlPanel() {
		
		JLabel label = createLabel(getMsg("Width"), SwingConstants.TRAILING);
		
		XCField xcf = new XCField("", SwingConstants.TRAILING);
		xcf.setBackground(Color.GREEN);
		xcf.setMinimumSize(new Dimension(70, 20));
		xcf.setPreferredSize(new Dimension(70, 20));
		xcf.addMouseListener(this);
		sheetWidthField = xcf;
		sheetWidthUnits = createLabel("", SwingConstants.LEADING);
		
		JLabel label_1 = createLabel(getMsg("Weight"), SwingConstants.TRAILING);
		
		xcf = new XCField("", SwingConstants.TRAILING);
		xcf.setBackground(Color.GREEN);
		xcf.setMinimumSize(new Dimension(70, 20));
		xcf.setPreferredSize(new Dimension(70, 20));
		xcf.addMouseListener(this);
		sheetWeightField = xcf;
		
		sheetWeightUnits = createLabel("", SwingConstants.LEADING);
		
		JLabel label_3 = createLabel(getMsg("Calculated Yield"), SwingConstants.LEADING);
		
		xcf = new XCField("", SwingConstants.TRAILING);
		xcf.setMinimumSize(new Dimension(70, 20));
		xcf.setPreferredSize(new Dimension(70, 20));
		sheetCalcYieldField = xcf;
		sheetCalcYieldUnits = createLabel("", SwingConstants.LEADING);
		
		JPanel p = new JPanel(new GridBagLayout());
		p.setBackground(BLUE);
		p.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 5, 2, 2);
		c.gridx = 0;
		c.gridy = 0;
		c.weighty = 0.0D;
		c.gridwidth = 2;
		c.gridheight = 1;
		
		p.add(label, c);
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 2, 2, 2);
		c.gridx = 2;
		c.gridwidth = 1;
		c.weightx = 1.0D;
		p.add(sheetWidthField, c);
		
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 2, 2, 5);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 3;
		c.weightx = 0.0D;
		p.add(sheetWidthUnits, c);
		
		JLabel label_5 = new JLabel(new ImageIcon(this.getClass().getResource("/icons/calc.gif")));
		
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2, 5, 2, 2);
		c.weighty = 0.0D;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 2;
		p.add(label_5, c);
		
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2, 2, 2, 2);
		c.weighty = 0.0D;
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		p.add(label_1, c);
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 2;
		c.weightx = 1.0D;
		p.add(sheetWeightField, c);
		
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2, 2, 2, 5);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 3;
		c.weightx = 0.0D;
		p.add(sheetWeightUnits, c);
		
		c.insets = new Insets(5, 2, 5, 2);
		c.anchor = GridBagConstraints.EAST;
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 2;
		p.add(label_3, c);
		
		c.insets = new Insets(2, 2, 5, 2);
		c.gridwidth = 1;
		c.gridx = 2;
		c.weightx = 1.0D;
		c.fill = GridBagConstraints.HORIZONTAL;
		p.add(sheetCalcYieldField, c);
		
		c.insets = new Insets(2, 2, 5, 5);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 3;
		c.weightx = 0.0D;
		p.add(sheetCalcYieldUnits, c);
		
		return p;
	}
	
	private JPanel createTrimPanel() {
		
		JLabel label = new JLabel(getMsg("% Trim"), SwingConstants.TRAILING);
		label.setFont(G2Prefs.LABEL_FONT);
		
		trimValueLabel = new XCField("", SwingConstants.TRAILING);
		trimValueLabel.setBackground(Color.GREEN);
		trimValueLabel.setMinimumSize(new Dimension(70, 20));
		trimValueLabel.setPreferredSize(new Dimension(70, 20));
		trimValueLabel.addMouseListener(this);
		
		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);
		
		GridBagConstraints c = new GridBagConstraints();
		// The label takes all spare width (weightx 1), which pushes the value field to the right
		// edge.
		c.anchor = GridBagConstraints.LINE_END;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2, 2, 2, 2);
		c.weightx = 1.0D;
		
		p.add(label, c);
		
		c.gridx = 1;
		c.weightx = 0.0D;
		
		p.add(trimValueLabel, c);
		
		return p;
	}
	
	private JPanel createLockPanel() {
		
		JButton b = new JButton(getMsg("Auto"));
		b.setBackground(G2Prefs.BUTTON_BG);
		b.setFont(G2Prefs.BUTTON_FONT);
		// actionPerformed tells the two buttons apart by these command strings, so they must match
		// what it checks.
		b.setActionCommand("lineLock");
		b.addActionListener(this);
		autoButton = b;
		
		b = new JButton(getMsg("Manual"));
		b.setBackground(Color.GREEN);
		b.setFont(G2Prefs.BUTTON_FONT);
		b.setActionCommand("lineUnlock");
		b.addActionListener(this);
		manualButton = b;
		
		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);
		p.setBorder(
			BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(Color.BLUE, 2),
				String.format(" %s ", getMsg("Line Control")),
				TitledBorder.LEADING,
				TitledBorder.TOP));
		
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.gridx = 1;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.0D;
		p.add(autoButton, c);
		
		c.gridx = 1;
		c.gridy = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.0D;
		p.add(manualButton, c);
		
		return p;
	}
	
	/**
	 * Pushes per-layer percent and offset targets to each device and the server, then splits the
	 * line's total throughput target among the devices. percents and offsets are read by device
	 * index, so each must hold at least lineDevices.size() entries. Percents are in tenths of a
	 * percent (1000 = 100%) and offsets in hundredths.
	 */
	private void sendPercentages(int[] percents, int[] offsets) {
		
		String lineName = getSelectedLineName();
		
		for (int i = 0; i < lineDevices.size(); i++) {
			
			LineDevice d = lineDevices.get(i);
			
			// A percent of 250 shows as "25.0" and later gives a 0.25 share of the total. An
			// offset of 150 shows as "1.50".
			int percent = percents[i];
			
			d.setTargetPercent(percent);
			layerPercentTargetFields[i].setText(nf1.format(percent / 10.0));
			
			int offset = offsets[i];
			
			d.setLayerOffset(offset);
			layerOffsetFields[i].setText(nf2.format(offset / 100.0));
			
			// The local device and fields are updated before the server call. If the call fails,
			// the trace is printed and the loop goes on, so the screen can show values the server
			// never got.
			try {
				
				connection.server.setPercent(lineName, d.getId(), percent);
				connection.server.setLayerOffset(lineName, d.getId(), offset);
			}
			catch (RemoteException x) {
				x.printStackTrace();
			}
		}
		
		// longValue() drops any fractional part of the displayed total before it is split.
		double totalTarget = lineThruputField.getDisplayValue().longValue();
		double machineTargets[] = new double[this.lineDevices.size()];
		
		// If there's no gauge control, distribute by percent.
		
		if (gaugeControl == false) {
			
			// distribute total target by percent
			
			for (int i = 0; i < this.lineDevices.size(); i++) {
				// For example, a device at 250 with a total of 800 gets 0.25 * 800 = 200.
				machineTargets[i] = (lineDevices.get(i).getTargetPercent() / 1000.0) * totalTarget;
			}
		}
		else {
			
			// distribute total target by gauge, weighting each device's share by its SG
			
			// sum of each device's actual throughput divided by its SG
			
			double totalMass = 0.0D;
			
			// Every SG must be non-zero. A double division by zero gives infinity or NaN here, not
			// an exception.
			for (LineDevice d : this.lineDevices) {
				totalMass += (d.getThruput() / d.getSG());
			}
			
			// set machine targets
			
			for (int i = 0; i < this.lineDevices.size(); i++) {
				
				LineDevice d = this.lineDevices.get(i);
				// For example, devices at thruput 100 / SG 2 and 90 / SG 0.9 give totalMass 50 +
				// 100 = 150. The first, at 500 (50%), gets 0.5 * 150 * 2 = 150. In this mode
				// totalTarget only reaches trimThroughput.
				machineTargets[i] = (d.getTargetPercent() / 1000.0) * totalMass * d.getSG();
			}
		}
		
		for (int i = 0; i < this.lineDevices.size(); i++) {
			
			// note that machineTargets[] is matched to lineDevices[]
			// - get the line device being updated
			
			LineDevice d = this.lineDevices.get(i);
			
			// only devices in XC state 1 are sent a throughput
			
			if (d.getXCState() == 1) {
				
				try {
					
					// The same event id goes to the send and to the log row, so the server's
					// response can be matched to this row.
					String eventId = this.getEventId();
					new ShadowBlender(d.getId());
					
					// The value sent is the trimmed target, but the log line records the untrimmed
					// machineTargets[i] scaled by multiplier.
					if (this.sendThroughput(d, this.trimThroughput(machineTargets[i], totalTarget, d.getId()), eventId)) {
						
						this.logEvent(
							eventId,
							3,
							"/icons/thruput.GIF",
							this.nf2.format(machineTargets[i] * this.multiplier),
							d.getId());
					}
					else {
						
						// Returning here leaves later devices unsent, while devices earlier in the
						// list keep the new throughput already sent.
						this.showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
						
						// exit all iteration and stop processing
						
						return;
					}
				}
				catch (RemoteException ex) {
					// A remote failure only skips this device. The loop continues with the next
					// one.
					System.err.println("(DNSScreen:applyButton_Clicked):");
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Resets the percent and offset fields and sets both to 0 on the server for every device. Each
	 * LineDevice keeps its own target percent and offset.
	 */
	void clearTargetPercents() {
		
		String lineName = getSelectedLineName();
		
		for (int i = 0; i < lineDevices.size(); i++) {
			
			LineDevice d = lineDevices.get(i);
			
			layerPercentTargetFields[i].setText(null);
			layerOffsetFields[i].setText(null);
			
			try {
				
				connection.server.setPercent(lineName, d.getId(), 0);
				connection.server.setLayerOffset(lineName, d.getId(), 0);
			}
			catch (RemoteException x) {
				x.printStackTrace();
			}
		}
	}

	/**
	 * Detaches this screen's listeners from the current devices and hides the line panels. It must
	 * run before lineDevices is cleared, because the loop finds the listeners through that list.
	 * percentTag and devicePanels are indexed alongside lineDevices.
	 */
	private void clearScreen() {
		
		for (int i = 0; i < lineDevices.size(); i++) {
			
			LineDevice d = lineDevices.get(i);
			
			d.removeThruputListener(lineThruputField);
			d.removeLineSpeedListener(lineSpeedField);
			
			if (gaugeControl == false) {
				d.removeThruputListener(percentTag[i]);
			}
			
			lineThruputField.removeTotalThruputListener(percentTag[i]);
			devicePanels[i].setVisible(false);
		}
		
		lineDevices.clear();
		
		lineThruputField.removeYieldListener(lineYieldField);
		lineSpeedField.removeYieldListener(lineYieldField);
		
		lineSpeedField.setText("");
		lineThruputField.setText("");
		lineVoltageField.setText("");
		lineYieldField.setText("");
		lineTargetSpeedField.setText("");
		lineTargetYieldField.setText("");
		
		// Drops any SG overrides entered for the previous line.
		overrideLineSG = false;
		Arrays.fill(overrideMachineSGs, false);
		
		lockPanel.setVisible(false);
		lineThroughputPanel.setVisible(false);
		imageLabel.setVisible(false);
		trimControlPanel.setVisible(false);
		canvas.setVisible(false);
		lineControlPanel.setVisible(false);
		lineModeLabel.setVisible(false);
		yieldCalculatorPanel.setVisible(false);
	}

	/**
	 * Only a device in XC state 1 is changed. Its throughput is first sent as 0, and the result of
	 * that send is ignored. Then its own voltage is sent as the "XCV" parameter under the same
	 * event id.
	 */
	private void unlockDevice(LineDevice device) {
		
		if (device.getXCState() == 1) {
			
			try {
				
				String eventId = getEventId();
				this.sendThroughput(device, 0.0D, eventId);
				
				if (connection.server.sendParameter(connection.clientId, device.getId(), "XCV", device.getVoltage(), eventId) == false) {
					showMessageBox(getMsg("Error"), getMsg("Failed to set voltage"), getMsg("OK"));
				}
				else {
					
					// An event row is added only when the voltage send succeeds.
					eventMonitor.addRow(
						new KeyCell(new ResponseKey(eventId, 6)),
						new JLabel(new ImageIcon(this.getClass().getResource("/icons/thruput.GIF"))),
						new JLabel(new ImageIcon(this.getClass().getResource("/icons/unlock.gif"))),
						new JLabel("" + device.getId()),
						new StatusCell());
				}
			}
			catch (RemoteException ex) {
				System.err.println("(DNSScreen:unlock):");
				ex.printStackTrace();
			}
		}
	}
}
