package dac.screens.yield;

import com.maguire.gg.client.LineItem;
import com.maguire.gg.client.LineList;
import com.maguire.gg.common.DeviceState;
import com.maguire.gg.common.XCMode;

import dac.G2Prefs;
import dac.data.LineData;
import dac.remote.ServerConnection;
import dac.remote.TrimSettings;
import dac.screens.Screen;
import dac.util.Util;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class DNSScreen extends JInternalFrame
                       implements Screen, ActionListener, MouseListener,
                                  KeypadDisplayPanel.Listener,
                                  MessageBoxPanel.Listener {

    private static final Color BLUE = new Color(192, 192, 255);

    private static final Color TITLE_BAR_BLUE = new Color(0, 0, 128);


    // Server connection
    private ServerConnection connection;

    // Line data fields
    private TotalThruput lineThruputField;

    private XCField lineVoltageField;

    private XCField lineTargetSpeedField;

    private LineSpeed lineSpeedField;

    private JLabel lineSpeedUnits;

    private XCField lineTargetYieldField;

    private YieldTag lineYieldField;

    private JLabel lineYieldUnits;

    // line gauge
    private XCField lineGaugeField;

    private JLabel lineGaugeUnits;

    // Layer panel components
    private JLabel layerIDLabels[];

    private XCField layerIDFields[];

    private XCField descriptionLabel[];

    private XCField layerVoltageFields[];

    private XCField layerThruputFields[];

    private XCField layerPercentFields[];

    private XCField layerPercentTargetFields[];

    private XCField layerOffsetFields[];

    private XCField layerSGFields[];

    private JLabel layerAlarmLabels[];

    private JPanel layerTitleBars[];

    private JLabel layerIcons[];

    private PercentageTag percentTag[];

    private PercentYieldTag percentYieldTag[];

    private JLabel imageLabel;

    private JPanel devicePanels[];

    // Scales and multipliers
    private int wtUnit;

    private double multiplier;

    private String weightUnit;

    private String lengthUnit;

    // Device state data
    private final ArrayList<LineDevice> lineDevices;

    // number formats
    private NumberFormat nf0;

    private NumberFormat nf1;

    private NumberFormat nf2;

    private NumberFormat nf3;

    // DNS Blender parts
    private final ArrayList<DNSBlender> listeners;

    private ArrayList<DNSBlender> dnsBlenders;

    // line calculated data for Gauge or Sheet Weight

    // text field for line SpecificGravity
    private XCField lineSGField;
    private XCField gaugeWidthField;
    private XCField lineTargetGaugeField;
    private XCField lineCalcYieldField;
    private JLabel lineCalcYieldUnits;
    private XCField sheetWidthField;
    private XCField sheetWeightField;
    private JLabel sheetWeightUnits;
    private XCField sheetCalcYieldField;
    private JLabel sheetCalcYieldUnits;

    private ModalGlassPane modalPane;

    private boolean autoCalcSG;

    // Lay-flat width flag
    private boolean layFlat;

    private JPanel trimControlPanel;

    // Label to hold percentage
    private XCField trimValueLabel;

    private JPanel lockPanel;

    // Line and layer control change buttons
    private JButton autoButton;

    private JButton manualButton;

    private boolean lockControl = false;

    // Gauge control
    private boolean gaugeControl = false;

    private boolean sheetControl = false;

    private boolean trimControl = false;

    private double trimPct;

    private int trimPrimaryId = -1;

    private float targetGauge;

    private float gaugeWidth;

    private float sheetWidth;

    private float sheetWeight;

    private int lineVoltage;

    private double lineSGValue;

    private final int[] lineRules = new int[3];

    private void switchLine() {

        // Get name of selected line
        final String lineName = getSelectedLineName();
        if (lineName == null) return;
        if (lineName.trim().equals(getMsg("Select a line"))) {
            imageLabel.setVisible(false);
            return;
        }
        imageLabel.setVisible(true);

        // optional Trims Control
        trimControlPanel.setVisible(trimControl);

        // Reset line SG display
        lineSGField.setText("0.000");

        // Line name used as key for server access
        final String face = lineName.substring(0, 20).trim();
        // The server key is the first 20 characters of the selected line name, trimmed; every
        // server call below uses this same key.
        try {
            final LineItem line = LineList.get().find(face);
            if (line == null) return;
            final LineData data = line.data;
            // A stored specific gravity of 0 means the line SG is calculated from the devices
            // rather than entered.
            autoCalcSG      = data.getSpecificGravity() == 0;
            // Width type 1 marks a lay-flat line; updateDSFields then doubles the gauge width.
            layFlat         = data.getWidthType() == 1;
            // Line data holds exactly 12 device id slots, read as indexes 0 to 11.
            final short[] ids  = new short[12];
            for (int i = 0; i < 12; i++) {
                ids[i] = data.getId(i);
            }
            lineRules[0] = data.getRule(0);
            lineRules[1] = data.getRule(1);
            lineRules[2] = data.getRule(2);

            setGaugeWidth(connection.server.getLineGaugeWidth(face));

            setTargetGauge(connection.server.getLineTargetGauge(face));

            setSheetWidth(connection.server.getLineSheetWidth(face));

            setSheetWeight(connection.server.getLineSheetWeight(face));

            // Arrange fields according to device order
            createDSFields(ids);

            // Pick up Trims Control data
            final TrimSettings trimData = connection.server.getTrimValues(face);
            trimPct       = trimData.getTrimPercent();
            trimPrimaryId = trimData.getPrimaryId();
            updateTrimPanel();

            // Show Lock/Unlock panel
            int seq = 0;
            // LTP is read only when the master device id is positive; otherwise seq stays 0 and
            // the lock panel is hidden.
            if (getMasterDeviceId() > 0) {
                // read the master device's LTP parameter
                seq = connection.server.getParameter(getMasterDeviceId(), "LTP");
            }
            // The lock panel shows from 10000 upward: an LTP of 9999 hides it and 10000 shows it.
            lockControl = seq >= 10000;
            lockPanel.setVisible(lockControl);

            // Calc coefficients and determine whether any SG is undefined
            final double percentage[] = new double[lineDevices.size()];
            final double flow[]       = new double[lineDevices.size()];
            final double sgs[]        = new double[lineDevices.size()];
            boolean bad  = false;

            // Calc flow per device
            Arrays.fill(flow, 0); // reset each time
            double total = 0;
            // Disabled devices are skipped, so they keep flow 0 and SG 0 and never mark the line
            // SG as undefined.
            for (int i = 0; i < lineDevices.size(); i++) {
                final LineDevice device = lineDevices.get(i);
                if (device.getState() != DeviceState.DISABLED) {
                    device.setSG(CalculateDevicesSpecificGravity(device));
                    sgs[i] = device.getSG();
                    // In gauge control each enabled device adds a volume flow of thruput / SG,
                    // e.g. thruputs 60 and 40 with SG 1.2 and 0.8 give flows 50 and 50 and a total
                    // of 100. A device with SG 0 adds nothing.
                    if (gaugeControl) {
                        if (sgs[i] != 0) {
                        flow[i] = device.getThruput() / sgs[i];
                        total       += flow[i];
                        }
                    } else {
                        // percent numbers from screen fields
                        percentage[i] = parseNumber(layerPercentFields[i].getText())
                                     / 100;
                    }

                    // One enabled device without an SG leaves the line SG display at the 0.000 set
                    // above and skips updateDSFields.
                    if (sgs[i] == 0) {
                        bad = true;
                    }
                }
            }

            if (!bad) {
                // If all contributing devices have an SG, calculate line SG
                double sum = 0;
                // Each share is flow / total, and the line SG is the share-weighted sum. With the
                // flows above, both shares are 0.5 and the line SG is 0.5 * 1.2 + 0.5 * 0.8 = 1.0.
                // A total of 0 makes every share 0.
                for (int i = 0; i < lineDevices.size(); i++) {
                    if (total != 0) {
                        percentage[i] = flow[i] / total;
                    } else {
                        percentage[i] = 0;
                    }
                    if (percentage[i] != 0) {
                        if (sgs[i] != 0) { // unneeded check
                            sum += percentage[i] * sgs[i];
                        }
                    }
                }
                lineSGValue = sum;

                // Set SG Display
                lineSGField.setText(nf3.format(lineSGValue));

                // Update calculated fields (not triggered by thruput update)
                updateDSFields();
            }

            // Figure out whether the line is locked and set colors
            if (allDevicesLocked()) {
                // Highlight line thruput except on Yield-X and Yield-T lines
                if ( (getLineMode() != XCMode.YIELD_X) &&
                     (getLineMode() != XCMode.YIELD_T)
                ) {
                    lineThruputField.setBackground(Color.GREEN);
                }
                autoButton.setBackground(Color.GREEN);
                manualButton.setBackground(G2Prefs.BUTTON_BG);
            } else {
                lineThruputField.setBackground(Color.WHITE);
                autoButton.setBackground(G2Prefs.BUTTON_BG);
                manualButton.setBackground(Color.GREEN);
            }

        } catch (RemoteException re) {
            System.err.println("(DNSScreen:actionPerformed):");
            re.printStackTrace();
        }
    }

    private void updateLineThroughputField() {

        // Calculate and display thruput
        final long val = lineThruputField.getDisplayValue();
        // The shown value is raw * multiplier with no decimals, e.g. raw 1234 with multiplier 0.5
        // shows 617; the raw count stays in the tooltip.
        lineThruputField.setText(' ' + nf0.format(val * multiplier) + ' ' +
                                 weightUnit + '/' + getMsg("hr"));
        lineThruputField.setToolTipText("Raw: " + val);
    }

    private void updateDSFields() {

        // Check for required fields:
        if (lineSpeedField == null || lineYieldField == null || lineVoltageField == null) {
            return;
        }

        // get line yield here for both gaugeCtrl and SW control
        double yield  = lineYieldField.getDisplayValue();

        // do a new gauge calculation
        if (gaugeControl) {
            double sgLocal = lineSGValue;
            // Lay-flat doubles the width, e.g. 500 becomes 1000.
            double widthLocal = (layFlat ? gaugeWidth*(float)2.0 : gaugeWidth);

            // calculate Current Line Gauge from present line data
            if (sgLocal > 0 && widthLocal > 0) {
                // Unit codes 0 and 2 use the English path (mil, feet); any other code uses microns
                // and meters. The code treats them the same way in every branch here.
                if (wtUnit == 0 || wtUnit == 2) {
                    // Example: yield 10, SG 1.0, width 1000 gives 10 * 3280.84 / 1000 / 25.4 = 1.3
                    // mil. The metric path gives 10 / 1000 * 1000 = 10 microns. With SG or width
                    // not positive, the gauge field keeps its old text.
                    lineGaugeField.setText(nf1.format((yield *
                           (double)3280.84)/
                           ( sgLocal* (double)widthLocal)/
                           (double)25.4));      // rescale to mil
                    lineGaugeUnits.setText(getMsg("mil"));
                } else {
                    lineGaugeField.setText(nf1.format(yield /
                          ( sgLocal* (double)widthLocal) *
                          1000.0));      // rescale to micron
                    lineGaugeUnits.setText(getMsg("microns"));
                }
            }

            // calculate Calculated yield from Target Gauge and data
            double calcTargetGagYield = (double)widthLocal*(double)targetGauge* sgLocal;

            if (wtUnit == 0 || wtUnit == 2) {
                lineCalcYieldField.setText(nf2.format(calcTargetGagYield / 3280.84));

                // Make line Target Equal the calculated value
                lineTargetYieldField.setText(nf2.format(calcTargetGagYield / 3280.84));
            } else {
                lineCalcYieldField.setText(nf2.format(calcTargetGagYield / 1000.0));

                // Make line Target Equal the calculated value
                lineTargetYieldField.setText(nf2.format(calcTargetGagYield / 1000.0));
            }
            lineCalcYieldUnits.setText(getMsg("grs") + '/' + lengthUnit);

        }  // End of Gauge Control
        // calculate Sheet Weight data when in SW control
        if (sheetControl) {
                // Example: sheet width 1500 and sheet weight 50 give a width of 1.5 here, a
                // calculated yield of 75, and 22.86 on the English path (75 / 3.28084).
                double widthLocal  = sheetWidth / (double)1000.0;
                double sheetWLocal = sheetWeight;  // grams/SQUARE meter
                double calcSWYield = sheetWLocal;  // default for GMS

                // for ENGLISH use grams/square FOOT
                if (wtUnit == 0 || wtUnit == 2) {
                   // The English display divides by square feet per square meter, e.g. 50 shows as
                   // 4.6.
                   calcSWYield = calcSWYield / (double)10.7639111056;
                }
                // produce sheet weight text
                sheetWeightField.setText(nf1.format(calcSWYield));
                sheetWeightUnits.setText("<html>"+ getMsg("grs") + '/' + lengthUnit + "<sup>2</sup></html>");

                // produce calc yield value
                calcSWYield = 0;
               if ( widthLocal > 0 && sheetWLocal > 0 ) {

                  // scale sheet weight to grams/METER
                  calcSWYield = sheetWLocal *  widthLocal;
               }
                // scale by 3.28084 to feet
                if (wtUnit == 0 || wtUnit == 2) {
                    calcSWYield = calcSWYield / (double)3.28084;
                }
                sheetCalcYieldField.setText(nf2.format(calcSWYield));
                sheetCalcYieldUnits.setText(getMsg("grs") + '/' + lengthUnit);
        }

        // Set the line speed field
        double speed = lineSpeedField.getDisplayValue() * 60;
        final String tip = "PTR: " + lineSpeedField.getPTR() + " / CPL: " + lineSpeedField.getCPL();
        lineSpeedField.setText(nf1.format(speed));
        lineSpeedField.setToolTipText(tip);
        lineSpeedUnits.setText(lengthUnit + '/' + getMsg("min"));

        // Set the line yield field
        lineYieldField.setText(nf2.format(yield));
        lineYieldField.setToolTipText("Raw: " + (float)yield);
        lineYieldUnits.setText(getMsg("grs") + '/' + lengthUnit);

        // Set the line voltage field
        final double voltage = Math.min( (double)lineVoltage / 100.0, 10); // just cap at 10V
        lineVoltageField.setText(nf2.format(voltage));

        // Set backgrounds if locking...

        boolean locked = allDevicesLocked();
        final XCMode mode = getLineMode();
        // Line target yield is not editable directly
        // when line is in gaugeCtrl or SheetWeightCtrl
        if (( (mode == XCMode.YIELD_X) ||
              (mode == XCMode.YIELD_T) ||
              (mode == XCMode.YIELD_D)) && !gaugeControl && !sheetControl) {

            if (locked) {
                // Set target yield colors by Master device color
                final LineDevice masterDevice = getMasterDevice();
                if (masterDevice != null) {
                    lineTargetYieldField.setBackground(getLayerColor(masterDevice));
                }
            } else {
                lineTargetYieldField.setBackground(Color.WHITE);
            }
        } else {
            lineTargetYieldField.setBackground(Color.WHITE);
        }
        // The width fields are green only while the line is unlocked.
        gaugeWidthField.setBackground(locked ?
                              Color.WHITE : Color.GREEN);
        sheetWidthField.setBackground(locked ?
                              Color.WHITE : Color.GREEN);
    }

    @SuppressWarnings("boxing")
    private void updateDeviceTags(short deviceId) {

        // Every disabled device passed before the match has its thruput and voltage zeroed, even
        // when a different id was requested.
        for (int i=0; i<lineDevices.size(); i++) {
            final LineDevice device = lineDevices.get(i);

            if (device.getState() == DeviceState.DISABLED) {
                // reset disabled device data
                device.setThruput(0);
                device.setVoltage(0);
            }
			// skip all devices but the requested one
            if (device.getId() != deviceId) continue;

            // Set device thruput field
            final long devThroughput = device.getThruput();
            // Example: raw 2000 with multiplier 0.1 shows " 200.0 <unit>/hr".
            final String thruputText = String.format(" %.1f %s/%s", (devThroughput * multiplier),
                                                weightUnit, getMsg("hr"));
            layerThruputFields[i].setText(thruputText);
            layerThruputFields[i].setToolTipText("Raw: " + devThroughput);

            // Set device voltage field
            final String voltText = String.format(" %.2f V",
                                            (device.getVoltage() / 100.0f));
            layerVoltageFields[i].setText(voltText);

            // Set Layer descriptions
            String description = device.getDescription().trim();
            // Only an empty description is padded; a non-empty one is shown trimmed.
            if (description.length() == 0) {
                description = Util.pad(description, 10);
            }
            setLayerDescription(i, description);

            // make all layer SG fields GREEN in gauge control while not locked
            layerSGFields[i].setBackground((gaugeControl && !allDevicesLocked()) ?
                                             Color.GREEN : Color.WHITE);

            // Set Layer Offset
            layerOffsetFields[i].setText(nf2.format(device.getLayerOffset() / 100.0));
            layerOffsetFields[i].setBackground(
                isLayerOffsetSelectable(deviceId) ? Color.GREEN : Color.WHITE);

               // Adjust data fields by Line Control Status
              if (device.getXCState() == 1 ) {
                  final XCMode mode = getLineMode();
                   // Yield-D colors the layer thruput only while unlocked. Yield-X and Yield-T
                   // leave its background unchanged.
                   if (mode == XCMode.YIELD_D) {
                       if (!allDevicesLocked()) {
                           layerThruputFields[i].setBackground(getLayerColor(device));
                       } else {
                           layerThruputFields[i].setBackground(Color.WHITE);
                       }
                   } else if (mode != XCMode.YIELD_X && mode != XCMode.YIELD_T) {
                       layerThruputFields[i].setBackground(getLayerColor(device));
                   }
                   layerVoltageFields[i].setBackground(Color.WHITE);
                   layerPercentFields[i].setBackground(Color.WHITE);

                  lineVoltageField.setBackground(Color.WHITE);
                  layerPercentTargetFields[i].setBackground(Color.GREEN);
             } else if (device.getXCState() == 0) {

                // Yield-T lines color the line voltage instead of the layer voltage
                if (getLineMode() != XCMode.YIELD_T) {
                    layerVoltageFields[i].setBackground(getLayerColor(device));
                    lineVoltageField.setBackground(Color.WHITE);
                } else {
                    layerVoltageFields[i].setBackground(Color.WHITE);
                    lineVoltageField.setBackground(getLayerColor(device));
                }
                layerThruputFields[i].setBackground(Color.WHITE);
                layerPercentFields[i].setBackground(Color.WHITE);
                layerPercentTargetFields[i].setBackground(Color.GREEN);
              } else { // device off-line

                  // Disable all fields in device panel i
                 setLayerPanelOffline(i, true);
              }

            // Set layer percent fields

            double perTag = 0;
            if (!gaugeControl) {
                  if (percentTag[i] != null) {
                      // The percentage tag reports tenths, e.g. 253 shows 25.3. In gauge control
                      // the yield tag value is shown as is.
                      perTag = percentTag[i].getDisplayValue().longValue() / 10.0;
                   }
             } else {

                  if (percentYieldTag[i] != null) {
                      perTag = percentYieldTag[i].getDisplayValue();
                  }
             }
            layerPercentFields[i].setText(nf1.format(perTag));

            updateAlarm(device, i);
            // Only the first device with the requested id is updated; later devices are not
            // visited, so they are not reset either.
            break; // only the requested device is updated
        }

    } // updateDeviceTags

    private void updateTrimPanel() {
        trimValueLabel.setText(nf1.format(trimPct));
    }

    /**
     * Synchronized on the screen so blenders can register and unregister from other threads.
     */
    synchronized void addDatabaseListener(DNSBlender blender) {
        listeners.add(blender);
    }

    /**
     * Removal also detaches the blender from the desktop pane.
     */
    synchronized void removeDatabaseListener(DNSBlender blender) {
        listeners.remove(blender);
        getDesktopPane().remove(blender);
    }

    /* MOUSE ROUTINES */

    @Override
    public void mouseExited(MouseEvent e) {}

    @Override
    public void mousePressed(MouseEvent me) {}

    @Override
    public void mouseEntered(MouseEvent me) {}

    @Override
    public void mouseClicked(MouseEvent me) {}

    @Override
    public void mouseReleased(MouseEvent me) {

        final Component c = me.getComponent();

        // Check for layer title bar click first
        for (int i=0; i<lineDevices.size(); i++) {

            // Title bar parts are checked before anything else, so a click on the id field opens
            // the blender. An empty id field is ignored.
            if (isLayerTitleBarClick(c, i)) {
                final String idFieldValue = layerIDFields[i].getText().trim();
                if (idFieldValue.length() == 0) return;
                openLineBlender(Short.parseShort(idFieldValue));
                return;
            }
        }

        // Check for lock status
        final XCMode mode = getLineMode();
        final boolean lineLocked = allDevicesLocked();

        // Check if we're changing the line thruput (only allowed in certain cases)
        if (c == lineThruputField) {
            if (lineLocked &&
                       (mode == XCMode.EXTRUSION ||
                        mode == XCMode.YIELD_D)
            ) {
                clickLineThroughput();
            }
            return;
        }
        final XCField src = (XCField)c;
        int idx;

        // Is click on a layer target percent field?
        if ( (idx = Arrays.asList(layerPercentTargetFields).indexOf(src)) >= 0) {
            clickLayerTargetPercent(Short.parseShort(layerIDFields[idx].getText().trim()));

        // Is click on voltage?
        } else if ( (idx = Arrays.asList(layerVoltageFields).indexOf(src)) >= 0) {
            final short id = Short.parseShort(layerIDFields[idx].getText().trim());
            final LineDevice dev = findDevice(id);
            // Voltage clicks are ignored for unknown ids and for devices in XC state 1.
            if (dev != null && dev.getXCState() != 1) {
                clickLayerVoltage(id, mode);
            }

        // Is click on thruput?
        } else if ( (idx = Arrays.asList(layerThruputFields).indexOf(src)) >= 0) {
            clickLayerThroughput(Short.parseShort(layerIDFields[idx].getText().trim()),
                                 mode, lineLocked);

        // Is click on layer specific gravity?
        } else if ( (idx = Arrays.asList(layerSGFields).indexOf(src)) >= 0) {

            // SG field is clickable on yield lines unless all devices are locked
            if (((mode == XCMode.YIELD_X) ||
                 (mode == XCMode.YIELD_T) ||
                 (mode == XCMode.YIELD_D)) && !lineLocked) {
                final short id = Short.parseShort(layerIDFields[idx].getText().trim());

                clickLayerSG(layerSGFields[idx], id);
             }
        }

        // Is click on layer offset?
        if ( (idx = Arrays.asList(layerOffsetFields).indexOf(src)) >= 0) {
            final short id = Short.parseShort(layerIDFields[idx].getText().trim());
            if (isLayerOffsetSelectable(id)) {
                clickLayerOffset(id);
            }

        // Otherwise check the line fields
        // -----------------------------------------------------------------------------
        // Check for click on line voltage
        } else if (c == lineVoltageField) {
            if (mode == XCMode.YIELD_T ||
                (mode == XCMode.YIELD_D &&
                 !lineLocked)
               )  {
                clickLineVoltage(mode);
          }
        // Check for click on line target speed
        } else if (c == lineTargetSpeedField) {
            if (lineLocked &&
                    (mode == XCMode.YIELD_T || mode == XCMode.YIELD_D)) {
                clickLineTargetSpeed(mode);
            }
        // Check for click on line target yield field; only allow
        // on yield lines without gauge or sheet weight control
        } else if (c == lineTargetYieldField) {
            if ( !gaugeControl && !sheetControl &&
                 ( (mode == XCMode.YIELD_X) ||
                   (mode == XCMode.YIELD_T) ||
                   (mode == XCMode.YIELD_D) ) ) {

                clickLineTargetYield(mode);
            }

        } else if (c == lineSGField) {

            // Line SG is editable only when no device has an SG
            if (noDeviceSG() )
                { clickLineSG(); }

        // Check for click on gauge width field
        } else if (c == gaugeWidthField) {
            clickGaugeWidth();

        // Check for click on target gauge field
        } else if (c == lineTargetGaugeField) {
            clickLineGauge();

        // Check for click on sheet width field
        } else if (c == sheetWidthField) {
            clickSheetWidth();

        // Check for click on sheet weight field
        } else if (c == sheetWeightField) {
            clickSheetWeight();

        // Check for click on trim value label
        } else if (c == trimValueLabel) {
            if (trimControl)  { clickLineTrim(); }
        }
    }

    /**
     * A nested JPanel counts only when it is a direct child of a title bar that exists.
     */
    private boolean isLayerTitleBarClick(Component c, int i) {
        // Any components, label, field or title bar panel itself
        if ( (c == layerTitleBars[i])            ||
             (c == layerIcons[i])                ||
             (c == layerIDLabels[i])             ||
             (c == layerIDFields[i])             ||
             (c == descriptionLabel[i])          ||
             (c == layerAlarmLabels[i])          ||
             ((c instanceof JPanel) &&           // panels placed inside the title bar
             (layerTitleBars[i] != null) &&
             (c.getParent() == layerTitleBars[i]))
        ) {
            return true;
        }
        return false;
    }

    private void openLineBlender(short deviceId) {

		// Open the requested device's blender or bring it to front
		DNSBlender blender = null;
		// A blender is reused by device id. Size and desktop registration are set only on first
		// creation, or re-added after it was closed.
		for (DNSBlender b: dnsBlenders) {
			if (b.getId() == deviceId) {
				blender = b;
				break;
			}
		}
	    if (blender == null) {
			blender = new DNSBlender(deviceId, connection, this, getMsg("Line Blender"));
			blender.setBounds(0, 0, 737, 550);
			dnsBlenders.add(blender);
			getDesktopPane().add(blender);
		} else if (blender.isClosed()) {
			getDesktopPane().add(blender);
		}
		blender.show(); // must be explicitly shown to appear
		blender.toFront();
    }

    /**
     * Going back online restores the defaults: voltage, offset, SG and target percent green;
     * thruput and percent white.
     */
    private void setLayerPanelOffline(int index, boolean offline) {
        if (offline) {
            // Set all fields in offline layer to GREY
            devicePanels[index].setBackground(Color.GRAY);
            if (layerTitleBars[index] != null) {
                layerTitleBars[index].setBackground(Color.GRAY);
            }
            layerSGFields[index].setBackground(Color.GRAY);
            layerVoltageFields[index].setBackground(Color.GRAY);
            layerThruputFields[index].setBackground(Color.GRAY);
            layerPercentFields[index].setBackground(Color.GRAY);
            layerPercentTargetFields[index].setBackground(Color.GRAY);
            layerOffsetFields[index].setBackground(Color.GRAY);
            if (layerAlarmLabels[index] != null) {
                layerAlarmLabels[index].setForeground(Color.LIGHT_GRAY);
            }
            if (layerIDLabels[index] != null) {
                layerIDLabels[index].setForeground(Color.LIGHT_GRAY);
            }
            if (layerIDFields[index] != null) {
                layerIDFields[index].setForeground(Color.LIGHT_GRAY);
            }
            if (descriptionLabel[index] != null) {
                descriptionLabel[index].setForeground(Color.LIGHT_GRAY);
            }
        } else {
            // Set all fields in offline layer panel to their
            // default (online) colors
            devicePanels[index].setBackground(BLUE);
            setLayerTitleBarColor(index, TITLE_BAR_BLUE);
            layerVoltageFields[index].setBackground(Color.GREEN);
            layerThruputFields[index].setBackground(Color.WHITE);

            layerPercentFields[index].setBackground(Color.WHITE);
            layerPercentTargetFields[index].setBackground(Color.GREEN);
            layerOffsetFields[index].setBackground(Color.GREEN);
            layerSGFields[index].setBackground(Color.GREEN);
            if (layerAlarmLabels[index] != null) {
                layerAlarmLabels[index].setForeground(Color.WHITE);
            }
            if (layerIDLabels[index] != null) {
                layerIDLabels[index].setForeground(Color.WHITE);
            }
            if (layerIDFields[index] != null) {
                layerIDFields[index].setForeground(Color.WHITE);
            }
            if (descriptionLabel[index] != null) {
                descriptionLabel[index].setForeground(Color.WHITE);
            }
        }
    }

    /**
     * Returns true for an empty device list or when no SG field parses above 0.
     */
    private boolean noDeviceSG() {
        for (int i = 0; i < lineDevices.size(); i++) {
           final double devSG = parseNumber(layerSGFields[i].getText());
           if (devSG > 0.0) return false;
          }
          return true;
    }

    // Show a component on the modal glass pane
    private void showPopupComponent(JComponent comp)  {
        modalPane.add(comp);
        modalPane.setVisible(true);
        getGlassPane().setVisible(true);
        getGlassPane().validate();
    }
}
