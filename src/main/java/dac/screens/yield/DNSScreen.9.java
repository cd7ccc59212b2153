package dac.screens.yield;
import com.maguire.gg.common.DeviceState;
import com.maguire.gg.common.XCMode;
import dac.remote.ServerConnection;
import dac.screens.Screen;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.table.TableModel;

public class DNSScreen extends JInternalFrame implements Screen,ActionListener, MouseListener,
	KeypadDisplayPanel.Listener, MessageBoxPanel.Listener {

	private ServerConnection connection;
	private KeypadDisplayPanel keypad;
	private YieldTag lineYieldField;
    private TotalThruput lineThruputField;
    private XCField lineTargetSpeedField;
    private XCField lineVoltageField;
    private XCField lineTargetYieldField;
    
    private XCField[] layerPercentFields;
    private PercentageTag[] percentTag;
    private PercentYieldTag[] percentYieldTag;
    private XCField selectedSGField;
    private int wtUnit;
    private final ArrayList<LineDevice> lineDevices;
    private NumberFormat nf3;
    
    private XCField lineSGField;
	private XCField gaugeWidthField;
	private XCField lineTargetGaugeField;
	private XCField sheetWidthField;
	private XCField sheetWeightField;
	private XCField[] layerSGFields;
    private MaterialSGEditor swMaterialsPanel;
    private ModalGlassPane modalPane;
    private boolean autoCalcSG;
    private boolean[] overrideMachineSGs;
    private boolean gaugeControl = false;
    private boolean sheetControl = false;
    private double trimPct;
    private int trimPrimaryId = -1;
    private boolean useLayerOffsets;
	private float targetGauge;
	private float gaugeWidth;
	private float sheetWidth;
	private float sheetWeight;
	private int lineVoltage;
	private double lineSGValue;
	
	/**
	 * The dialog must already be sized, because its width and height set the centred position.
	 */
	private void centerDialog(final JPanel dialog) {
        int fwidth = getWidth();
        int fheight = getHeight();       
        int dwidth = dialog.getWidth();
        int dheight = dialog.getHeight(); 
        dialog.setLocation((fwidth-dwidth)/2, (fheight-dheight)/2);
        showPopupComponent(dialog);
	}
	
	private void clickLineGauge(){
		String name = String.format("%s %s", getMsg("Set"), getMsg("Gauge") );;
		keypad = new KeypadDisplayPanel(lineTargetGaugeField, name, 9, 1);
		keypad.setFormat(0, 100000000);
        keypad.setLocation( (this.getWidth()-keypad.getWidth())/2,
                (this.getHeight()-keypad.getHeight())/2);
        keypad.addListener(this);
        showPopupComponent(keypad);
        
        // The gauge goes to the keypad ×10, divided first by 25.4 for weight units 0 and 2. For
        // example, 50.8 becomes 2.0 and then 20.
        double gaugeToSet = targetGauge;
        if(wtUnit == 0 || wtUnit == 2){
        	gaugeToSet = gaugeToSet / 25.4;
        }
		gaugeToSet *= 10;
		keypad.setValue( Math.round(gaugeToSet) );
	}
	
	private void clickMaterialPanelSave() {
		modalPane.remove(swMaterialsPanel);
		modalPane.setVisible(false);
		getGlassPane().setVisible(false);
		final TableModel materialModel = swMaterialsPanel.getMaterialTable().getModel();
		
		// The blended gravity is read from column 1 of the last row of the material table. The
		// rows above it are matched to the device's materials below.
		String specGrav = materialModel.getValueAt(materialModel.getRowCount()-1, 1).toString();
		selectedSGField.setText(specGrav);
		double specificGravity = parseNumber(specGrav);
		XCField sgField = selectedSGField;
		int sgFieldId = Arrays.asList(layerSGFields).indexOf(sgField);
		// A field not in layerSGFields ends the save here. The editor is already closed, but no
		// gravity is stored and nothing goes to the server.
		if (sgFieldId < 0) return;
		overrideMachineSGs[sgFieldId] = true;
		LineDevice specGravLineDevice = swMaterialsPanel.getLineDevice();
		
		specGravLineDevice.setSG(specificGravity);
		int[] specGrav3;
		// There are twelve material slots, sent as gravity × 1000 truncated to int, so 1.25
		// becomes 1250. A slot whose name matches no table row is sent as 0.
		specGrav3 = new int[12]; 
		for (int i = 0; i < specGrav3.length; i++) {
			specGrav3[i] = 0;
			for (int j = 0; j < materialModel.getRowCount(); j++) {
				if (specGravLineDevice.getMatName(i).trim().equals(materialModel.getValueAt(j, 0))) { // We've found a match.
					// Set the machine spec grav arrays as well so we can set the machine specific grav on the server:
					specGrav3[i] = (int) ( parseNumber(materialModel.getValueAt(j, 1).toString()) * 1000 );
					break;
				}
			}
		}
		for (int i = 0; i < specGrav3.length; i++) {
			specGravLineDevice.setMatSG(i, specGrav3[i]);
		}
		try {
			String lineName = getSelectedLineName();
			connection.server.setSpecGravs(lineName, specGravLineDevice.getId(), specGrav3);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		double[] usage = new double[lineDevices.size()];
		double[] percent = new double[lineDevices.size()];
		double[] layerspecGrav = new double[lineDevices.size()];
		boolean specGravisNull = false;
		Arrays.fill(usage, 0);
		double totalVolume = 0;
		double totalWeight = 0;
		
		boolean xcOverInProgress = true;
		
		for (int i = 0; i < lineDevices.size(); i++) {
			LineDevice line = lineDevices.get(i);
			// Disabled layers keep usage, percent and gravity at 0. They never mark the line
			// gravity as missing.
			if (line.getState() == DeviceState.DISABLED) {
				continue;
			}
			
			layerspecGrav[i] = line.getSG(); 
			if (gaugeControl) {
				if (layerspecGrav[i] != 0) {
					// In gauge control each layer's share is by volume, thruput divided by its
					// gravity. The blended gravity is the share-weighted sum: thruputs 100 and 100
					// at gravities 1.0 and 2.0 give volumes 100 and 50, shares 2/3 and 1/3, and a
					// line gravity of 2/3·1.0 + 1/3·2.0 ≈ 1.333.
					usage[i] = (line.getThruput() / layerspecGrav[i]);
					totalVolume += usage[i];
				}
			} else {
				percent[i] = parseNumber(layerPercentFields[i].getText())/100.0;
			}
			if(layerspecGrav[i] == 0) {
				specGravisNull = true;
			}
		}		
		
		if (gaugeControl) {
			for (int i = 0; i < lineDevices.size(); i++) {
				if (totalVolume != 0) {
					percent[i] = usage[i] / totalVolume;
				} else {
					percent[i] = 0;
				}
				
				double specGravAdd = percent[i] * layerspecGrav[i];
				totalWeight += specGravAdd;
				// This checks every device, disabled ones included. Blender gravities are
				// recalculated only when none has an XC state of 0.
				if (lineDevices.get(i).getXCState() == 0) {
					xcOverInProgress = false;
				}
			}
		}
		
		if (specGravisNull == false) {
			lineSGValue = totalWeight;
			lineSGField.setText(nf3.format(lineSGValue));
		}
		if (gaugeControl) {
			percentYieldTag[sgFieldId].setSpecificGravity(specificGravity);
			for (int i = 0; i < lineDevices.size(); i++) {
				percentYieldTag[i].setTotalVolume(totalVolume);
			}
			
			// Update layer specific gravities per blender if line is in control:
			if (layerspecGrav[sgFieldId] != 0 && percent[sgFieldId] != 0 && xcOverInProgress) {
				calcSpecGrPerBlender(specificGravity, sgFieldId);
			}
			
			if (specGravisNull == false) {
				updateYield(totalWeight, 5, true);
			}
		}
	}
	
	private void clickLineThroughput(){
		String name = String.format("%s %s %s", getMsg("Set"), getMsg("Total"), getMsg("Throughput"));
		keypad = new KeypadDisplayPanel(lineThruputField, name, 9, 0);
		keypad.setFormat(0, 100000000);
		Point p = lineThruputField.getParent().getParent().getLocation();
		keypad.setLocation(p.x - keypad.getWidth() + 10, p.y + 30);
		keypad.addListener(this);
        showPopupComponent(keypad);
        String throughput = lineThruputField.getText().trim();
        if (!throughput.equals("")){
        	long currentThroughput = (long) parseNumber(throughput);
        	keypad.setValue(currentThroughput);
        }
	}
	
	private void clickLineVoltage(XCMode mode) {
		// In YIELD_T mode the voltage can only be set when a master exists and its XC state is not
		// 1.
		if( mode == XCMode.YIELD_T ) {
			LineDevice masterDevice = getMasterDevice();
			if(masterDevice == null || masterDevice.getXCState() == 1)
				return;	
		}
		
		String name = String.format("%s TCV %s", getMsg("Set"), getMsg("Voltage"));
		keypad = new KeypadDisplayPanel(lineVoltageField, name, 2, 2);
		keypad.setFormat(0, 1000);
		Point p = lineYieldField.getParent().getParent().getLocation();
		keypad.setLocation(p.x - keypad.getWidth(), p.y + 20);
		keypad.addListener(this);
        showPopupComponent(keypad);
        keypad.setValue(lineVoltage);
	}
	
	private void clickLineTargetSpeed(XCMode mode){
		if(mode == XCMode.YIELD_T) {
			LineDevice masterDevice = getMasterDevice();
			if(masterDevice == null || masterDevice.getXCState() == 1)
				return;
		}
		
		String name = String.format("%s %s", getMsg("Set"), getMsg("Line Speed"));
		keypad = new KeypadDisplayPanel(lineTargetSpeedField, name, 9, 1);
		keypad.setFormat(0, 100000000);
		Point p = lineYieldField.getParent().getParent().getLocation();
		keypad.setLocation(p.x - keypad.getWidth(), p.y + 20);
		keypad.addListener(this);
        showPopupComponent(keypad);
        String speed = lineTargetSpeedField.getText().trim();
        if (speed.length() != 0) {
        	// Speed is given to the keypad ×10, so 12.3 becomes 123. An empty field leaves the
        	// keypad at its default.
        	long currentSpeed = Math.round(parseNumber(speed) * 10.0);
        	keypad.setValue(currentSpeed);
        }
	}
	
	private void clickLineTargetYield(XCMode mode) {
		LineDevice masterDevice = getMasterDevice();
		// Editing the target yield needs a master device that is either not in XC state 0 or has
		// color 1.
		if(masterDevice != null){
			if(masterDevice.getXCState() == 0 && masterDevice.getColor() != 1){
				return;
			}
		}else{
			return;
		}
		
		String name = String.format("%s %s", getMsg("Set"), getMsg("Yield"));
    	keypad = new KeypadDisplayPanel(lineTargetYieldField, name, 9, 2);
    	keypad.setFormat(0, 100000000);
    	Point p = lineTargetYieldField.getParent().getParent().getLocation();
    	int x = p.x - keypad.getWidth() - 10;
    	int y = p.y + 20;
    	// This keeps the keypad's bottom edge 10 px inside the panel holding the field.
    	if( y + keypad.getHeight() > lineTargetYieldField.getParent().getParent().getHeight() ) {
    		y = lineTargetYieldField.getParent().getParent().getHeight() - keypad.getHeight() - 10;
    	}
        keypad.setLocation(x, y);
        keypad.addListener(this);
        showPopupComponent(keypad);
        
        double yieldToSet = parseNumber(lineTargetYieldField.getText());
        // An empty or zero target in the YIELD_X and YIELD_T modes starts from the live yield
        // instead. The keypad gets it ×100, so 1.23 becomes 123.
        if( yieldToSet == 0.0 && ( mode == XCMode.YIELD_X || mode == XCMode.YIELD_T ) ) {
        	yieldToSet = parseNumber(lineYieldField.getText());
        }
        yieldToSet *= 100;
        long uYieldToSet = Math.round(yieldToSet);
        keypad.setValue(uYieldToSet);
	}
	
	private void clickLineSG() {
    	// Line gravity and gauge width are blocked only when gauge control is on and every device
    	// is locked.
    	if (gaugeControl && allDevicesLocked()) {
    		return;
    	}
		String name = String.format("%s %s", getMsg("Set"), getMsg("Weight"));
				
		keypad = new KeypadDisplayPanel(lineSGField, name, 9, 3);
		keypad.setFormat(0, 100000000);
        keypad.setLocation((this.getWidth()-keypad.getWidth())/2,
                (this.getHeight()-keypad.getHeight())/2);
        keypad.addListener(this);
        showPopupComponent(keypad);
        // The line gravity is passed ×1000, so 1.333 becomes 1333.
        long LineSGToSet = Math.round(lineSGValue * 1000);
		keypad.setValue(LineSGToSet);
	}
	
	private void clickGaugeWidth() {
		if (gaugeControl && allDevicesLocked()) {
			return;
		}
		int digits = 0;
		if (wtUnit == 0 || wtUnit == 2) digits = 2; 
		String name = String.format("%s %s", getMsg("Set"), getMsg("Width"));
		keypad = new KeypadDisplayPanel(gaugeWidthField, name, 9, digits);
		keypad.setFormat(0, 100000000);
        keypad.setLocation((this.getWidth()-keypad.getWidth())/2,
                (this.getHeight()-keypad.getHeight())/2);
        keypad.addListener(this);
        showPopupComponent(keypad);
        float widthToSet = gaugeWidth;
        if (wtUnit == 0 || wtUnit == 2) {
        	// For weight units 0 and 2 the width is ×100 / 25.4, so 254 becomes 1000. Other units
        	// round it to a whole number with no decimals.
        	widthToSet = gaugeWidth * 100 / (float) 25.4;
        }
		keypad.setValue( Math.round(widthToSet) );
	}

	private void clickSheetWidth() {
		// Sheet width is blocked only under sheet control with all devices locked.
		if (sheetControl && allDevicesLocked()) {
			return;
		}
		int digits = 0;
		if (wtUnit == 0 || wtUnit == 2) digits = 2; 
		String name = String.format("%s %s", getMsg("Set"), getMsg("Width"));
		keypad = new KeypadDisplayPanel(sheetWidthField, name, 9, digits);
		keypad.setFormat(0, 100000000);
        keypad.setLocation((this.getWidth()-keypad.getWidth())/2,
                (this.getHeight()-keypad.getHeight())/2);
        keypad.addListener(this);
        showPopupComponent(keypad);
        float widthToSet = sheetWidth;
        if (wtUnit == 0 || wtUnit == 2) {
        	// Same scaling as the gauge width: ×100 / 25.4 for weight units 0 and 2, otherwise a
        	// plain rounded value.
        	widthToSet = sheetWidth * 100 / (float) 25.4;
        }
		keypad.setValue(Math.round(widthToSet));
	}
	
	
	private void clickSheetWeight() {
		String name = String.format("%s %s", getMsg("Set"), getMsg("Sheet Weight"));
		keypad = new KeypadDisplayPanel(sheetWeightField, name, 9, 1);
		keypad.setFormat(0, 100000000);
        keypad.setLocation((this.getWidth()-keypad.getWidth())/2,
                (this.getHeight()-keypad.getHeight())/2);
        keypad.addListener(this);
        showPopupComponent(keypad);
        double weightToSet = sheetWeight;
        if (wtUnit == 0 || wtUnit == 2) {
        	// For weight units 0 and 2 the weight is divided by 10.7639111056 before the ×10, so
        	// 107.639111056 becomes 10 and then 100.
        	weightToSet = weightToSet / 10.7639111056;
        }
        weightToSet = weightToSet*10;
		keypad.setValue(Math.round(weightToSet));
		
	}
	
	private void clickLineTrim(){
		final TrimControl trimDialog = new TrimControl(this, lineDevices);
		trimDialog.setListener(new TrimControl.Listener(){
			@Override public void sendTrimPercent(double trimPercent, final int idx) {
				dismissEditor(trimDialog);
				DNSScreen.this.sendTrimPercent(trimPercent, idx);
			}
			@Override public void cancelEditor() {
				dismissEditor(trimDialog);
			}
		});
		// Dialog height grows with the device count, in three steps: under six, exactly six, and
		// more than six.
		if (lineDevices.size() < 6) {
			trimDialog.setSize(540, 322);
		} else if (lineDevices.size() == 6) {
			trimDialog.setSize(540, 362);
		} else {
			trimDialog.setSize(540, 402);
		}
		trimDialog.setInitialValues(trimPct, trimPrimaryId);
		centerDialog(trimDialog);
	}
	
	private void clickLayerSG(XCField layerSGField, final short id) {
		LineDevice line = findDevice(id);
		// Layers in XC state 2 cannot have their gravity edited.
		if (line==null || line.getXCState() == 2) return;
        
    	if (autoCalcSG) {
    		selectedSGField = layerSGField;
    		// The material editor is built once and reused. Its listener is attached only at
    		// creation, so it is not added again on later clicks.
    		if (swMaterialsPanel == null) {
    			swMaterialsPanel = new MaterialSGEditor(modalPane);
    			addInternalFrameListener(swMaterialsPanel);
    			swMaterialsPanel.setListener(new MaterialSGEditor.Listener(){
					@Override
					public void cancelEditor() {
						dismissEditor(swMaterialsPanel);
					}
					@Override
					public void applyChanges() {
						clickMaterialPanelSave();
					}
    			});
    		}
    		// check for a valid recipe
    		if (line.getRecipeName().length() == 0) {
    			// error message
    			showMessageBox(getMsg("Error"), getMsg("Invalid recipe, material or specific gravity."), getMsg("OK"));
    			return;
    		} else {
    			// A recipe is rejected if any named material among the twelve slots has a gravity
    			// of 0.
    			for (int i = 0; i < 12; i++) {
    				if (line.getMatName(i).trim().length() != 0 && line.getMatSG(i) == 0) {
    					//invalid recipe
    					showMessageBox(getMsg("Error"), getMsg("Invalid recipe, material or specific gravity."), getMsg("OK"));
    					return;
    				}
    			}
    		}
    		swMaterialsPanel.setLineDevice(line);
        	int x = layerSGField.getParent().getX() + layerSGField.getX() + layerSGField.getWidth();
        	int y = layerSGField.getParent().getY() + layerSGField.getY();
        	// This keeps the editor at least 220 px above the bottom of the frame.
        	if (y + 220 > getHeight()) {
        		y = getHeight() - 220;
        	}
        	swMaterialsPanel.setBounds(x, y, 300, 180);
        	swMaterialsPanel.setVisible(true);
        	showPopupComponent(swMaterialsPanel);	
    	} else {
    		String name = String.format("%s Gravity: %d", getMsg("Set"), id);
    		keypad = new KeypadDisplayPanel(layerSGField, name, 9, 3);
    		keypad.setFormat(0, 100000000);	
            keypad.setLocation((this.getWidth()-keypad.getWidth())/2,
                    (this.getHeight()-keypad.getHeight())/2);
            keypad.addListener(this);
            showPopupComponent(keypad);
            double specGrav = line.getSG();
    		// Gravity is passed ×1000, so 1.05 becomes 1050.
    		long sgToSet = Math.round(specGrav * 1000);
    		keypad.setValue(sgToSet);
    	}
	}
	
	private void clickLayerVoltage(final short id, XCMode mode) {
		// In YIELD_X mode layer voltages need a master whose XC state is not 1.
		if(mode == XCMode.YIELD_X){
			LineDevice masterDevice = getMasterDevice();
			if(masterDevice == null || masterDevice.getXCState() == 1){
				return;
			}
		}
		final short[] ids = new short[lineDevices.size()];
		final int[] volts = new int[lineDevices.size()];
		final boolean[] vlEnab = new boolean[lineDevices.size()];
        int selectedToSet = -1;
        for(int i=0; i < lineDevices.size(); i++){
        	LineDevice line = lineDevices.get(i);
        	ids[i] = line.getId();
        	volts[i] = line.getVoltage(); 
        	// Layers in XC state 2 are shown but disabled, and clicking one of them opens nothing.
        	if (line.getXCState()== 2) {
        		vlEnab[i] = false;
        	} else {
        		vlEnab[i] = true;
        		if (id == line.getId()) {
        			selectedToSet = i;
        		}
        	}
        }
        if (selectedToSet < 0) return;
		VoltageControl ddsDialog;
		// YIELD_D mode uses the TCV dialog, which also sets the line voltage directly.
		if (mode == XCMode.YIELD_D) {
			final VoltageTCVControl vxDialog  = new VoltageTCVControl(ids, volts,
				lineDevices.size(), vlEnab, lineVoltage ); 
			vxDialog.setListener(new VoltageTCVControl.Listener(){
				@Override public void cancelEditor() {
					dismissEditor(vxDialog);
				}
				@Override public void applyVoltages(List<DownloadValue> list) {
					dismissEditor(vxDialog);
					sendVoltages(list);
				}
				@Override public void setTCVVoltage(int voltage) {
					sendTCVVoltage(voltage);
				}
			});
			ddsDialog = vxDialog;
		} else {
			final VoltageControl vxDialog  = new VoltageControl(ids, volts,
				lineDevices.size(), vlEnab); 
			vxDialog.setListener(new VoltageControl.Listener(){
				@Override public void cancelEditor() {
					dismissEditor(vxDialog);
				}
				@Override public void applyVoltages(List<DownloadValue> list) {
					dismissEditor(vxDialog);
					sendVoltages(list);
				}
			});
			ddsDialog = vxDialog;
		}
		
		ddsDialog.setBorder( BorderFactory.createLineBorder(Color.BLACK) );
		if(lineDevices.size() < 6){
			ddsDialog.setSize(530,322);
		}else if( lineDevices.size()==6 ){
			ddsDialog.setSize(530,362);
		}else{
			ddsDialog.setSize(530,402);
		}
		centerDialog(ddsDialog);
		ddsDialog.updateVolts(selectedToSet);
	}

	private void clickLayerTargetPercent(final short id2) {
		final int[] pcts = new int[lineDevices.size()];
		final int[] offsets = new int[lineDevices.size()];
		final short[] ids = new short[lineDevices.size()];
		final boolean[] pEnab = new boolean[lineDevices.size()];
        int selectedToSet = -1;
        Arrays.fill(pEnab, false);
        for(int i=0; i < lineDevices.size(); i++){
        	LineDevice line = lineDevices.get(i);
        	ids[i] = line.getId();
			if (!gaugeControl) {
				// A tag whose id differs from the device's leaves that layer at 0 percent and
				// disabled in the dialog.
				if (percentTag[i].getId() != ids[i]) {
					continue;
				}
	        	pcts[i] = line.getTargetPercent();
				if (pcts[i] <= 0) {
					// With no stored target, the shown value is used: as an integer without gauge
					// control, and ×10 with it, e.g. 12.5 becomes 125.
					pcts[i] = (int)percentTag[i].getDisplayValue().intValue();
				}
			} else {
				if (percentYieldTag[i].getId() != ids[i]) {
					continue;
				}
				pcts[i] = line.getTargetPercent();
				if (pcts[i] <= 0) {
					pcts[i] = (int)(percentYieldTag[i].getDisplayValue() * 10);
				}
			}
        	offsets[i] = line.getLayerOffset();
        	if (id2 == line.getId()) {
        		selectedToSet = i;
        	}
        	if (line.getXCState() != 2) {
        		pEnab[i] = true;
        	} 
        }
        
        // Offsets appear only when layer offsets are in use and the selected layer's offset is not
        // selectable. The dialog then grows by 80 px to fit them.
        boolean displayOffsets = useLayerOffsets && !isLayerOffsetSelectable(id2);

        final NewPercentControl pxDialog = new NewPercentControl(ids, pcts, offsets, pEnab, displayOffsets); 
        pxDialog.setListener(new NewPercentControl.Listener(){
        	@Override public void applyPercentages(int[] pcts, int[] offsets) {
        		dismissEditor(pxDialog);
        		sendPercentages(pcts, offsets);
        	}
        	@Override public void cancelEditor() {
				dismissEditor(pxDialog);
			}        
        });
		final int WIDTH_OFFSET = 80;
        int DIALOG_WIDTH = 530;
        if( displayOffsets ) {
	        DIALOG_WIDTH += WIDTH_OFFSET;
        }
        if (lineDevices.size() < 6) {
        	pxDialog.setSize(DIALOG_WIDTH, 362);
        } else if(lineDevices.size() == 6 ) {
        	pxDialog.setSize(DIALOG_WIDTH, 402);
        } else {
        	pxDialog.setSize(DIALOG_WIDTH, 442);
        }
        centerDialog(pxDialog);
        pxDialog.initializePcts(selectedToSet);
	}
    
	/**
	 * A dialog may sit on the modal pane or directly on the glass pane, so it is removed from both
	 * and both are hidden. The focus policy is reset for the editor that just closed.
	 */
	private void dismissEditor(JPanel ddsDialog) {
		this.setFocusTraversalPolicy(null);
		ddsDialog.setVisible(false);
		modalPane.remove(ddsDialog);
		modalPane.setVisible(false);
		JPanel glassPane = (JPanel)getGlassPane();
		glassPane.remove(ddsDialog);
		glassPane.setVisible(false);        
	}
}
