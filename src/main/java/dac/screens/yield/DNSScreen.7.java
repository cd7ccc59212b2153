package dac.screens.yield;
import com.maguire.gg.common.DeviceState;
import com.maguire.gg.common.DeviceType;
import com.maguire.gg.common.XCMode;

import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.ChipVersion;
import dac.data.DatabaseMethod;
import dac.data.ECStatus;
import dac.data.ExtrusionDeviceState;
import dac.data.ExtrusionLineState;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.remote.RemoteGetThruput;
import dac.remote.RemoteRecord;
import dac.remote.ServerConnection;
import dac.screens.Screen;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class DNSScreen extends JInternalFrame implements Screen, ActionListener, MouseListener, KeypadDisplayPanel.Listener, MessageBoxPanel.Listener {

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------
	
	private ServerConnection 						connection;
	private JComboBox<ComboItem>					lines;

	private static class ComboItem
	{
		private final String lineOrDesc;

		ComboItem(final String lineOrDesc)
		{
			final int maxSize = 20;

			// The text is cut to at most 20 characters; a null argument throws here.
			this.lineOrDesc = lineOrDesc.length() >= maxSize ? lineOrDesc.substring(0, maxSize) : lineOrDesc;
		}

		@Override
		public String toString()
		{
			return lineOrDesc;
		}
	}

	// Line Fields
	private TotalThruput    		lineThruputField;	
	private JLabel					lineModeLabel;
	private XCField				  	lineVoltageField;
	private JLabel	         		lineVoltageUnits;
	private XCField					lineTargetSpeedField;
	private LineSpeed       		lineSpeedField;
	private XCField					lineTargetYieldField;	
	private YieldTag              	lineYieldField;
	private JLabel                  lineGaugeLabel;
	private XCField					lineGaugeField;	
	private JLabel					lineGaugeUnits;

	// Layer Fields
	private XCField[]	        	layerVoltageFields;
	private XCField[]		        layerPercentFields;
	private XCField[]		        layerPercentTargetFields;
	private XCField[]				layerSGFields;
	private JLabel[]	            layerVoltageLabels;
	private PercentYieldTag[]    	percentYieldTag;
	private JLabel					lineVoltageLabel;

	// JLabel Tags Matrix
	private JPanel[]				devicePanels;

	private JPanel 					lineControlPanel; 
	private JPanel					lineThroughputPanel; 
	private JPanel					yieldCalculatorPanel;

//--> Globals
	private int						wtUnit; // 0 = LB; 1 = KG
	private double					multiplier;
	private String					weightUnit;
	private String					lengthUnit;
	private final ArrayList<LineDevice> lineDevices;
	private static final Color      BLUE		    = new Color(192, 192, 255);

	private NumberFormat 			nf1, nf2, nf3;
	private final ArrayList<DNSBlender> 	listeners;

	private ArrayList<DNSBlender> 	dnsBlenders;

	private XCField 				lineSGField;

	private	boolean					autoCalcSG;
	private boolean					overrideLineSG;
	private boolean[]				overrideMachineSGs;

	private JPanel 					lockPanel;	

	private JButton					autoButton;
	private JButton					manualButton;

	private boolean 				lockControl    	= false;
	private boolean 				gaugeControl   	= false;
	private boolean 				sheetControl 	= false; 	
	private boolean 				trimControl    	= false;
	private boolean                 useLayerOffsets;

	private int						lineVoltage;

	private double                 lineSGValue;

//-------------------------------------------------------------------------------------------------
//-------------------------------------------------------------------------------------------------

	/*
	 * Applies a database change of a blender or MGF to the matching line device
	 */
	private void doBlenderAction(final BlenderKey key, final BlenderData data)
	{
		if (data.getDeviceType() == DeviceType.MGF) 
		{
			final LineDevice device = findMGF(key.getId());

			if (device != null)
			{
				device.setMachineType(data.getDeviceType());

				device.setDescription(data.getDesc().trim());

				device.setState(data.getState());
			}
		}

		try 
		{
			for (int i = 0; i < this.lineDevices.size(); i++) 
			{
				LineDevice device = this.lineDevices.get(i);

				if (device.getId() != key.getId())
				{
					continue;
				}

				device.setState(data.getState());

				device.setDescription(data.getDesc());

				// XCState 2 marks a layer taken offline here; 1 and 0 are the locked and unlocked
				// states set when it comes back online.
				if (device.getXCState() != 2 
				&& data.getState() != DeviceState.ON_LINE) 
				{
					device.setXCState(2);

					setLayerPanelOffline(i, true);
				} 
				else if (device.getXCState() == 2 
				&& data.getState() == DeviceState.ON_LINE) 
				{
					//--> Re-Activate layer.
					setLayerPanelOffline(i, false);

					// Once back online, the lock state is read fresh from the server, because the
					// value held while offline was 2.
					RemoteGetThruput response = connection.server.remoteGetThruput(key.getId());

					device.setXCState(response.ecStatus.isLocked() ? 1 : 0);

					XCMode lineMode;

					lineMode = connection.server.getXCMode(key.getId());

					// A MULTIPLICITY mode from the server is never copied to the device, so the
					// device keeps its previous mode.
					if (lineMode != XCMode.MULTIPLICITY) {
						device.setMode(lineMode);
					}

					if (getLineMode() == XCMode.YIELD_D || getLineMode() == XCMode.YIELD_X) 
					{
						device.setColor(response.ecStatus.isSteady() ? 1 : 2);
					}

					//--> Reset Panel Color
					this.devicePanels[i].setBackground(BLUE);
				}

				if (data.getState() == DeviceState.ON_LINE) 
				{
					// Any online device gets the blue background, not only one that was just
					// reactivated.
					this.devicePanels[i].setBackground(BLUE);
				}

//-------------------------------------------------------------------------------------------------
//--> Update Data
//		Remote Blender Data
//-------------------------------------------------------------------------------------------------

				//--> Update material names, types and settings
				for (int l = 0; l < 12; l++) 
				{
					device.setMatName(l, 	data.getMatCode(l));

					device.setMatType(l,	data.getMatType(l));

					device.setMatSetting(l, data.getMatSetting(l));
				}

				//--> Setup Batch Weight
				device.setBatchWeight(this.connection.server.getParameter(key.getId(), "FUL"));

				// SG is recalculated only in auto mode, and only for layers whose SG has not been
				// overridden.
				if (this.autoCalcSG && !this.overrideMachineSGs[i]) 
				{
					final double dbValue = device.calculateSG();

					this.layerSGFields[i].setText(this.nf3.format(dbValue));

					this.percentYieldTag[i].setSpecificGravity(dbValue);
				}

				// Only the first device with a matching id is updated, so ids are expected to be
				// unique.
				break;
			} // end for(int i)

			// These run even when no device matched the key, but they are skipped if a remote call
			// above throws.
			resetDSFields();

			updateDeviceTags(key.getId());

		} 
		catch (final java.rmi.RemoteException e) 
		{
			System.err.println("(DNSScreen:databaseActionPerformed):");

			e.printStackTrace();
		}
	}

	/*
	 * Updates the blender associated with the given remote blender object
	 */
	@SuppressWarnings("deprecation")
	private void doBlenderUpdate(final ShadowBlender blender) 
	{
		boolean updated = false;

		if (blender.getDeviceType() == DeviceType.MGF) 
		{
			LineDevice device = findMGF(blender.getId());

			if (device != null)
			{
				device.setMode(blender.getXCMode());

				// For an MGF, hopper setting 11 is used as the layer offset.
				device.setLayerOffset(blender.getHopperSetting(11));
			}
		}

		for (int i = 0; i < this.lineDevices.size(); i++) 
		{
			LineDevice device = this.lineDevices.get(i);

			// A disabled device leaves updated false, so the line SG is not recalculated for it
			// further down.
			if (device.getState() == DeviceState.DISABLED) continue;

			if (device.getId() != blender.getId()) continue;

			updated = true;

			if (blender.getXCMode() != device.getMode()) 
			{
				device.setMode(blender.getXCMode());

				XCMode lineMode;

				lineMode = getLineMode();

				//--> Show the mode label only while the line is in a Yield mode
				if (lineMode == XCMode.YIELD_D 
				||  lineMode == XCMode.YIELD_X 
				||  lineMode == XCMode.YIELD_T) 
				{
					lineModeLabel.setVisible(true);

					setLineModeLabel(lineMode);
				} 
				else 
				{
					lineModeLabel.setVisible(false);
				}
				
				if (lineMode == XCMode.YIELD_D 
				||  lineMode == XCMode.YIELD_X 
				||  lineMode == XCMode.YIELD_T
				||  lineMode == XCMode.EXTRUSION) 
				{
					for (final LineDevice dev : lineDevices) 
					{
						dev.addThruputListener(lineThruputField);
					}

					this.lineThruputField.addYieldListener(lineYieldField);

					this.lineSpeedField.addYieldListener(this.lineYieldField);

					this.lineThruputField.setBlenders(lineDevices);

					this.lineThruputField.setVisible(true);
				}
			} // end if (Blender.getXCMode() != Device.getMode())

			int voltage = blender.getVoltage();

			// Negative voltages are shown as 0.
			device.setVoltage(voltage < 0 ? 0 : voltage);

			int alarm 	= blender.getAlarm();

			if (alarm != device.getAlarmCode()) 
			{
				device.setAlarmCode(alarm);
			}

			final ECStatus ecStatus = blender.getECStatus();

			// A locked device reports its actual throughput; an unlocked one reports its steady
			// rate.
			if (ecStatus.isLocked()) 
			{
				device.setXCState(1);

				device.setThruput(blender.getThruput());
			} 
			else 
			{
				device.setXCState(0);

				device.setThruput(blender.getSteadyRate());
			}

			//--> Update Internal Values for Blender times
			switch (device.getMode()) 
			{
				case MULTIPLICITY:
					break;

				case YIELD_D:
				case YIELD_X:
				case YIELD_T:
					device.setPTRCPL(blender.getAvgPTR(), blender.getCPL());
					break;

				case EXTRUSION:
					break;
			}

			device.setXOFSupport(blender.hasParameter("XOF"));

			device.setColor(ecStatus.isSteady() ? 1 : 2);

			device.setBatchWeight(blender.getPValue("FUL"));

			// Grams are passed as 10, everything else as 1.
			device.setWeightUnit((byte) (ecStatus.isGrams() ? 10 : 1));

			for (int matIndex = 0; matIndex < 12; matIndex++)
			{
				device.setMatSetting(matIndex, blender.getHopperSetting(matIndex));
			}	
			
			if (gaugeControl 
			&&  percentYieldTag[i] != null 
			&&  percentYieldTag[i].getId() == blender.getId()) 
			{
				percentYieldTag[i].setThruput(device.getThruput());
			}

			if (autoCalcSG && !overrideMachineSGs[i]) 
			{
				final double dbValue = device.calculateSG();

				this.layerSGFields[i].setText(this.nf3.format(dbValue));

				this.percentYieldTag[i].setSpecificGravity(dbValue);
			}

			break;

	    } // end for (int i = 0; i < Device.size(); i++)

//----------------------------------------------------------------------------------------------
//--> Apply Changes at Line Level (All Devices updated)
//----------------------------------------------------------------------------------------------
	
		updateLineThroughputField();

		double totalVolume = 0.0;

		if (gaugeControl) 
		{
			//--> Updates Gauge Yield Data for All Layers
			for (final LineDevice device : lineDevices) 
			{
				if (device.getState() == DeviceState.DISABLED) continue;

				double sg = device.getSG();

				// Devices with SG 0 are skipped so the division cannot be by zero.
				if (sg == 0) continue;

				// Volume is throughput divided by SG. Example: 100 at SG 1.0 plus 50 at SG 0.5
				// gives a total of 200.
				totalVolume += (device.getThruput() / sg);
			}

			//-- Recalculate Yield
			for (int i = 0; i < this.lineDevices.size(); i++) 
			{
				// percentYieldTag is indexed in step with lineDevices, so it must hold at least as
				// many entries as there are devices.
				final PercentYieldTag yieldTag = percentYieldTag[i];
						//--> Update Total Volume
						yieldTag.setTotalVolume(totalVolume);

						showLayerPercent(i, yieldTag.getDisplayValue());
			} // end for (i = 0; i < lineDevices.size
		}

		//--> Update Blender Panel according to mode

		if (getLineMode() == XCMode.MULTIPLICITY) 
		{
			for (int i = 0; i < this.lineDevices.size(); i++) 
			{
				LineDevice device = lineDevices.get(i);

				if (device.getMode() == XCMode.YIELD_X || device.getMode() == XCMode.YIELD_T 
				 || device.getMode() == XCMode.YIELD_D) 
				{
					this.devicePanels[i].setBorder(BorderFactory.createLineBorder(Color.RED, 3));
				}
			}
		} 
		else 
		{
			for (int i = 0; i < this.lineDevices.size(); i++) 
			{
				XCMode mode = lineDevices.get(i).getMode();

				switch (mode) 
				{
					case YIELD_X:
					//--> Layer voltage but no line voltage
							
					lineVoltageField.setVisible(false);
					lineVoltageLabel.setVisible(false);
					lineVoltageUnits.setVisible(false);
					//WARNING Falls through on purpose; the following changes apply as well
					case YIELD_T:
					// YIELD_X reaches this point through the fall-through and gets its layer
					// voltage shown here; YIELD_T hides it.
					if (mode == XCMode.YIELD_T) {
						layerVoltageLabels[i].setVisible(false);
						layerVoltageFields[i].setVisible(false);
					} else {

						layerVoltageLabels[i].setVisible(true);
						layerVoltageFields[i].setVisible(true);
					}
					//WARNING Falls through on purpose; the following changes apply as well

					//--> Add Border to Layer
					case YIELD_D:
					this.devicePanels[i].setBorder(BorderFactory.createLineBorder(Color.BLUE, 3));

					// This runs once per yield device, so the last such device in the list decides
					// visibility.
					lineGaugeField.setVisible(gaugeControl && mode == XCMode.YIELD_D);
					lineGaugeUnits.setVisible(gaugeControl && mode == XCMode.YIELD_D);
					lineGaugeLabel.setVisible(gaugeControl && mode == XCMode.YIELD_D);

					yieldCalculatorPanel.setVisible((gaugeControl && (mode == XCMode.YIELD_D)) || sheetControl);

					//--> Add Line Controls
					lineControlPanel.setVisible(true);

					//--> Throughput Stats
					lineThroughputPanel.setVisible(true);

					break;

					default:
					this.devicePanels[i].setBorder(BorderFactory.createLineBorder(Color.BLACK));
				}
			}

			//--> Attach the line speed field to the master device once
			if (getMasterDevice() != null && lineSpeedField.getId() == 0) 
			{
				// A line speed field id of 0 means it is not yet attached; this attaches it to the
				// master only once.
				getMasterDevice().addLineSpeedListener(lineSpeedField);

				lineSpeedField.setVisible(true);
			}

			//--> Update Line-wide Components
			if (allDevicesLocked()) 
			{
				//--> Except in YIELD_X and YIELD_T, change background of totalThruputField
				if (getLineMode() != XCMode.YIELD_X && getLineMode() != XCMode.YIELD_T) {
					this.lineThruputField.setBackground(Color.GREEN);
				}

				this.autoButton.setBackground(Color.GREEN);

				this.manualButton.setBackground(dac.G2Prefs.BUTTON_BG);
			} else {

				this.lineThruputField.setBackground(Color.WHITE);

				this.autoButton.setBackground(dac.G2Prefs.BUTTON_BG);

				this.manualButton.setBackground(Color.GREEN);
			}
		}

	    //--> Update Line Data
		if (blender.getId() == getMasterDeviceId()) 
		{
			switch (getLineMode()) 
			{
				case MULTIPLICITY:
				break;

				case YIELD_D:
				case YIELD_X:
				case YIELD_T:
					int pValue = blender.getPValue("TCV");
					// A negative TCV is stored as 0.
					this.lineVoltage = pValue < 0 ? 0 : pValue;
					break;

				case EXTRUSION:
				break;
			}

			updateDSFields();

			// An LTP of 10,000 or more counts as locked. The panel is touched only when that state
			// changes.
			final boolean locked = (blender.getPValue("LTP") >= 10_000);

			if (locked != lockControl) 
			{
				lockControl = locked;

				lockPanel.setVisible(lockControl);

				lockPanel.validate();
			}
		} // end if (blender.getId() == getMasterId())

		updateDeviceTags(blender.getId());

	    //-----------------------------------------------------------------------------------
	    //--> Only update or change Data from updated machines or cpc settings
	    //-----------------------------------------------------------------------------------

	    if (updated && !overrideLineSG) 
	    {
	    	// These arrays run parallel to lineDevices. Disabled devices keep 0 in every slot and
	    	// add nothing to the sum.
	    	final double[] thruputs = new double[lineDevices.size()];
	    	final double[] percents = new double[lineDevices.size()];
	    	final double[] sgs 	   = new double[lineDevices.size()];

	    	boolean sgError = false;

	    	Arrays.fill(thruputs, 0.0);

	    	double totalThruput = 0.0;

	    	for (int i = 0; i < lineDevices.size(); i++) 
	    	{
	    		final LineDevice device = lineDevices.get(i);

	    		if (device.getState() == DeviceState.DISABLED) continue;

	    		sgs[i] = device.getSG();

	    		if (this.gaugeControl) 
	    		{
	    			if (sgs[i] != 0) 
	    			{
	    				thruputs[i] = device.getThruput() / sgs[i];

	    				totalThruput += thruputs[i];
    			    }

	    		} 
	    		else 
	    		{
	    			// Layer percent fields hold whole percents. Example: "25.0" becomes a share of
	    			// 0.25.
	    			percents[i] = parseNumber(layerPercentFields[i].getText()) / 100.0;
	    		}

	    		// One enabled device with SG 0 skips the whole line SG update, even in gauge mode
	    		// where that layer is left out of the volume total.
	    		if (sgs[i] == 0) sgError = true;
    		}

	    	if (!sgError) 
	    	{
	    		/*
			     *--> Line SG = Sum of each Machine where
			     *    (machine share of the line) * (machine SG)
			     */
	    		double t = 0;

	    		for (int i = 0; i < lineDevices.size(); i++) 
	    		{
	    			//--> Without gauge control the shares come from the layer percent fields
	    			if (this.gaugeControl)
	    			{
	    				if (totalThruput != 0.0) 
	    				{
	    					// Each enabled layer's share is its volume over the total volume.
	    					// Example: volumes 200 and 100 give shares 0.667 and 0.333; with SGs
	    					// 0.9 and 1.2 the line SG is 0.6 + 0.4 = 1.0.
	    					percents[i] = (thruputs[i] / totalThruput);

	    			    } 
	    				else 
	    				{
	    					// With no total volume every share is 0, so the line SG comes out as
	    					// 0.
	    					percents[i] = 0;
	    			    }
	    			}

	    			t += (percents[i] * sgs[i]);
    		    }

	    		lineSGValue = t;

	    		//--> Recalculate Line SG
	    		lineSGField.setText(this.nf3.format(lineSGValue));
	    	} // end if (sgError == false)

	    	resetDSFields();
	    } 
    }

//-------------------------------------------------------------------------------------------------
//-------------------------------------------------------------------------------------------------

	@SuppressWarnings("deprecation")
	private void doLineEvent(final ExtrusionLineState state) 
	{
		double value;
		boolean newCommands = false;
		double cpl;
		try {
			// If the version query fails, newCommands stays false and the older locked-master path
			// below is used.
			newCommands = ChipVersion.isCommandImplemented(61, connection.server.getVersion(getMasterDeviceId()).version);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		cpl = lineSpeedField.getCPL();

		if (cpl != 0) {
			if (newCommands) {
				// Target speed over CPL, times 60. Example: speed 120 with CPL 2 gives 3600.
				value = state.getTargetLineSpeed() / cpl * 60;
			} else {
				if (allDevicesLocked()) {
					LineDevice master = getMasterDevice();
					if (master != null) {
						value = master.getPTR() / 10.0;
					} else {
						value = 0.0;
					}
				} else {
					value = 0.0;
				}
			}
		} else {
			value = 0.0;
		}
		lineTargetSpeedField.setText(nf1.format(value));

		value = state.getTargetYield();
		lineTargetYieldField.setText(nf2.format(value));
		lineTargetYieldField.setToolTipText("Raw: " + value);

		setGaugeWidth(state.getGaugeWidth());
		setTargetGauge(state.getTargetGauge());
		setSheetWidth(state.getSheetWidth());
		setSheetWeight(state.getSheetWeight());
		
		for (int i = 0; i < lineDevices.size(); i++) {
			LineDevice device = lineDevices.get(i);
			ExtrusionDeviceState extDevice = state.getDeviceState(device.getId());

			if (extDevice != null) {
				
				if (device.getTargetPercent() != extDevice.getTargetPercent()) {
					device.setTargetPercent(extDevice.getTargetPercent());
				}

				// Target percent is held in tenths. Example: 255 shows as 25.5.
				value = device.getTargetPercent() / 10.0;

				layerPercentTargetFields[i].setText(nf1.format(value));

				for (int j = 0; j < 12; j++) {
					device.setMatSG(j, extDevice.getMaterialSG(j));
				}

				if (this.autoCalcSG) {
					value = device.calculateSG();

					layerSGFields[i].setText(nf3.format(value));

					percentYieldTag[i].setSpecificGravity(value);
				} else {
					// Machine SG is held in thousandths. Example: 1050 shows as 1.050.
					value = extDevice.getMachineSG() / 1000d;
					layerSGFields[i].setText(nf3.format(value));
					percentYieldTag[i].setSpecificGravity(value);
					if (gaugeControl) {
						showLayerPercent(i, percentYieldTag[i].getDisplayValue());
					} else {
						value = device.getThruput();
						double total = lineThruputField.getDisplayValue().doubleValue();
						// The throughput is untrimmed first, then taken as a share of the
						// displayed line total and rounded to one decimal percent. Example: a
						// share of 0.2534 becomes 253.4, rounds to 253, and shows as 25.3.
						value = unTrimThroughput(value, total, device.getId()) / total;
						value = Math.round(value * 1000);
						value /= 10.0;
						showLayerPercent(i, value);
					}

				}
			}

		}
	}

//-------------------------------------------------------------------------------------------------
//-------------------------------------------------------------------------------------------------

	private int readServerOption(final ServerConnection connection, final int bitNum) throws RemoteException 
	{
		final SetupKey key = new SetupKey(bitNum);

		final SetupData data = new SetupData();

		final RemoteRecord rev = connection.remoteRequest(7, DatabaseMethod.GET, key, data);

		// A non-zero result gives -1, which callers treat the same as an option that is off.
		if (rev.result != 0) 
		{
			System.err.println("(DNSScreen:getServerDefaults) ");
			return -1;
		}

		return ((SetupData) rev.data).getB() ? 1 : 0;
	}

	private void getServerDefaults(final ServerConnection connection) 
	{
		try 
		{
			// The options are read in this order. A remote failure stops the rest, leaving the
			// later flags at their previous values.
			this.gaugeControl = readServerOption(connection, 46) == 1;

			this.trimControl = readServerOption(connection, 48) == 1;

			this.useLayerOffsets = readServerOption(connection, 50) == 1;

			this.sheetControl = readServerOption(connection, 52) == 1;

		} 
		catch (final RemoteException e) 
		{
			System.err.println("(DNSScreen:getGaugeControlDefault):");
			e.printStackTrace();
		}
	}

//-------------------------------------------------------------------------------------------------
//-------------------------------------------------------------------------------------------------

	private void initWtUnit(final int type) 
	{
		wtUnit = type;
		switch (wtUnit) 
		{
	    	// Units 1 and 3 are metric. Every other value falls back to pounds and feet.
	    	case 1:
	    	case 3:
				this.multiplier = 0.0001;
				this.weightUnit = getMsg("kgs");
				this.lengthUnit = getMsg("m");
			break;

			default:
				// This is the metric multiplier times 2.2046226 pounds per kilogram.
				this.multiplier = 0.00022046226;
				this.weightUnit = getMsg("lbs");
				this.lengthUnit = getMsg("ft");
			break;
		}
	}

//-------------------------------------------------------------------------------------------------
//-------------------------------------------------------------------------------------------------

	private LineDevice findDevice(final short id) 
	{
		for (final LineDevice device : lineDevices) 
		{
			if (device.getId() == id) 
			{
				return device;
			}
		}
		return null;
	}

//-------------------------------------------------------------------------------------------------
//-------------------------------------------------------------------------------------------------
	
	private int findDeviceIndex(final LineDevice device) 
	{
		for (int i = 0; i < lineDevices.size(); i++) 
		{
			if (lineDevices.get(i).getId() == device.getId()) 
			{
				return i;
			}
		}
		// -1 means the device is not on this line.
		return -1;
	}

	private LineDevice findMGF(final short id) 
	{
		for (final LineDevice device : lineDevices) 
		{
			// The first line device that owns an MGF with this id wins.
			final LineDevice mgf = device.findMGF(id);

			if (mgf != null)
			{
				return mgf;
			}
		}
		return null;
	}

//-------------------------------------------------------------------------------------------------
//-------------------------------------------------------------------------------------------------

	/**
	 * Sets the remote server connection, reloads the lines and passes the
	 * connection on to all listening DNS blenders.
	 * 
	 */
	@Override
	public void setRemoteServer(final ServerConnection conn) 
	{
		for (final DNSBlender b : dnsBlenders) 
		{
			b.setVisible(false);
		}

		// The screen is cleared only if a line was loaded before.
		if (!lineDevices.isEmpty()) 
		{
			clearScreen();
		}

		this.connection = conn;

		// Lines are reloaded only for a valid connection, but the listeners below always receive
		// the new one.
		if (conn.isValid()) 
		{
			lines.removeAllItems();

			loadLines();

			// loadLines must add at least one item, since selecting index 0 on an empty combo box
			// throws.
			lines.setSelectedIndex(0);
		}

		synchronized (listeners) 
		{
			for (final DNSBlender l : listeners) 
			{
				l.setRemoteServer(conn);
			}
		}
	}

//-------------------------------------------------------------------------------------------------
//-------------------------------------------------------------------------------------------------

	//------------------------ Event Handlers --------------------------------
	@Override
	public void actionPerformed(final ActionEvent evt) 
	{
		String command = evt.getActionCommand();
		switch (command) {
			case "lines":
			// Locking lineDevices keeps clearing and switching from interleaving with other users
			// of the list.
			synchronized (lineDevices) {
				if (!lineDevices.isEmpty()) {
					clearScreen();
				}

				// With nothing selected, the index is -1 and getItemAt returns null, so no line is
				// switched.
				ComboItem item = lines.getItemAt(lines.getSelectedIndex());

				if (item != null) {
					switchLine();

					validate();
				}
			}
			break;
			case "lineUnlock":
			unlockLine();
			break;
			case "lineLock":
			try {
				lockLine();
			} catch (RemoteException e) {
				// The remote failure is rethrown unchecked because actionPerformed cannot declare
				// RemoteException.
				throw new RuntimeException(e);
			}
			break;

		}

    }

}
