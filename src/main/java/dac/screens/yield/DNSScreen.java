package dac.screens.yield;
import com.maguire.gg.client.LineItem;
import com.maguire.gg.client.LineList;
import com.maguire.gg.client.MachineItem;
import com.maguire.gg.client.MachineList;
import com.maguire.gg.client.Utils;
import com.maguire.gg.common.DeviceState;
import com.maguire.gg.common.DeviceType;
import com.maguire.gg.common.MaterialType;
import com.maguire.gg.common.XCMode;

import dac.G2Prefs;
import dac.awt.KeyCell;
import dac.awt.StatusCell;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.ChipVersion;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.ECStatus;
import dac.data.ExtrusionDeviceState;
import dac.data.ExtrusionLineData;
import dac.data.ExtrusionLineState;
import dac.data.LineData;
import dac.data.LineKey;
import dac.data.ResponseKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.data.VersionInfo;
import dac.remote.RemoteGetSettings;
import dac.remote.RemoteGetThruput;
import dac.remote.RemoteRecord;
import dac.remote.ServerConnection;
import dac.remote.TrimSettings;
import dac.screens.BlenderAlarmStatusText;
import dac.screens.EventMonitor;
import dac.screens.G2Client;
import dac.screens.Screen;
import dac.screens.ViewPlant;
import dac.util.Util;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;

/** Dynamic display screen showing the layers of a line.
 * Screen for the Downstream Mode (Extrusion and Yield).
 */
@SuppressWarnings("serial")
public class DNSScreen extends JInternalFrame implements Screen, ActionListener, MouseListener,
		KeypadDisplayPanel.Listener, MessageBoxPanel.Listener
{
	private static final long serialVersionUID = -728717949823591981L;

	/**
	 * Feet per metre. A per-metre yield is divided by this to get a per-foot yield in updateYield
	 * and in the sheet-weight calculation of updateDSFields, so 46 g/m becomes about 14.02 g/ft.
	 */
	private static final double M_TO_FT = 3.28084;

	// light blue device panel background
	private static final Color BLUE = new Color(192, 192, 255);
	// navy title bar background
	private static final Color TITLE_BAR_BLUE = new Color(0, 0, 128);

	private static final String BackgroundImage = "/icons/DNSScreenBackground.png";
	private static final String CALC_GIF = "/icons/calc.gif";

	/**
	 * Icons shown in event monitor rows for unlock and lock requests, next to the throughput icon.
	 */
	private static final String UNLOCK = "/icons/unlock.gif";
	private static final String LOCK = "/icons/lock.gif";

	/**
	 * Icons placed in the first column of event monitor rows, one for each kind of request:
	 * throughput, line speed, yield and TCV voltage.
	 */
	private static final String THRUPUT_GIF = "/icons/thruput.GIF";
	private static final String LINE_SPEED_GIF = "/icons/linespeed.GIF";
	private static final String YIELD_GIF = "/icons/yield.GIF";
	private static final String TCV_GIF = "/icons/tcv.GIF";

	/**
	 * Size in pixels of the generated alarm bell icon; createAlarmBellIcon draws into an image of
	 * exactly this size and places its border one pixel inside it.
	 */
	private static final int TITLE_ALARM_ICON_W = 20;
	private static final int TITLE_ALARM_ICON_H = 16;

	/**
	 * LIW_ICON_NATIVE is the square size loadLiwIcon falls back to when it is asked for a size
	 * that is not positive.
	 */
	private static final String LIW_ICON = "/icons/liw-icon.png";
	private static final int LIW_ICON_NATIVE = 45;

	/**
	 * Sample strings measured only for their width: createDevicePanels sizes the fixed description
	 * and alarm cells from them, so every layer's title bar has the same layout whatever the real
	 * text is.
	 */
	private static final String TITLE_DESC_EXAMPLE = "Use this panel as an example";
	private static final String TITLE_ALARM_EXAMPLE = "Loading too slowly";

	// title-bar description width in pixels
	private int titleDescWidth;
	// title-bar alarm text width in pixels
	private int titleAlarmWidth;
	// LIW icon, loaded once
	private ImageIcon liwIcon;

	/**
	 * Card names in yieldCalculatorPanel's CardLayout; showYieldCalculator picks one of these two
	 * cards.
	 */
	private static final String GAUGE_PANEL = "GaugeControl";
	private static final String SHEET_PANEL = "SheetControl";

	/** Server connection */
	private ServerConnection connection;
	/** Event monitor screen */
	private EventMonitor eventMonitor;

	/**
	 * Line selector. loadLines puts the "Select a line" placeholder at index 0, and since the
	 * delete handler only removes entries above 0 the placeholder stays there; a selection change
	 * reaches actionPerformed under the LINES command.
	 */
	private JComboBox<ComboItem> lines;
	/**
	 * The keypad currently open on the modal pane, or null. Only one is kept; disposeKeypad hides
	 * and removes it before keyOKButton_Clicked acts on its value.
	 */
	private KeypadDisplayPanel keypad;

	/**
	 * Combo entry holding a line name or the placeholder text. toString returns the stored text,
	 * which getSelectedLineName passes to the server as the line name and the line-table handler
	 * compares with incoming line names.
	 */
	private static class ComboItem
	{
		private final String lineOrDesc;

		ComboItem(String lineOrDesc)
		{
			// Text of 20 characters or more keeps only its first 20, so a 25-character name is
			// stored as its first 20 characters and every server call for that line uses the
			// shortened form.
			if (lineOrDesc.length() >= 20)
			{
				lineOrDesc = lineOrDesc.substring(0, 20);
			}

			this.lineOrDesc = lineOrDesc;
		}

		@Override
		public String toString()
		{
			return lineOrDesc;
		}
	}

	/**
	 * Appended to each event id by getEventId and incremented after each use, so the ids this
	 * screen makes during a run differ from each other.
	 */
	private int eventCounter = 1;
	// *---------------------------------*
	// * Controls and display components *
	// *---------------------------------*
	// Line Fields
	// Line data fields
	/** Total line throughput field */
	private TotalThruput lineThruputField;
	/**
	 * Shows the Yield-D, Yield-X or Yield-T text at the bottom of the middle panel;
	 * setLineModeLabel hides it for every other line mode.
	 */
	private JLabel lineModeLabel;

	// Layer panel components
	private JLabel[] layerIDLabels;
	/** This XCField displays individual layer ID. */
	private XCField[] layerIDFields;
	/**
	 * Per-layer description cells in the title bar, fixed at titleDescWidth and filled only
	 * through setLayerDescription, which shortens long text with an ellipsis.
	 */
	private XCField[] descriptionLabel;
	// Layer Fields
	/** Displays the individual layer voltage fields. */
	private XCField[] layerVoltageFields;
	/** This XCField displays individual layer extrusion rate. */
	private XCField[] layerThruputFields;
	/**
	 * Actual layer shares in percent with one decimal. Several calculations read these texts back
	 * through parseNumber, so they must stay plain English-locale numbers.
	 */
	private XCField[] layerPercentFields;
	/**
	 * Target share per layer, shown from the device target percent, which is kept in tenths of a
	 * percent: 255 is shown as 25.5.
	 */
	private XCField[] layerPercentTargetFields;
	/** This XCField displays individual layer extrusion offset. */
	private XCField[] layerOffsetFields;
	/** Labels of the layer specific gravity fields. */
	private JLabel[] layerSGLabels;
	/** Displays individual layer specific gravity. */
	private XCField[] layerSGFields;
	/**
	 * Voltage and offset labels per layer; each is hidden together with its field, the voltage row
	 * on Yield-T layers and the offset row while layer offsets are off.
	 */
	private JLabel[] layerVoltageLabels;
	private JLabel[] layerOffsetLabels;
	/** Displays the individual blender alarm status */
	private JLabel[] layerAlarmLabels;
	/**
	 * Per-layer title bars. A mouse release on a bar or on one of its parts opens the line blender
	 * window for that layer's id.
	 */
	private JPanel[] layerTitleBars;
	/** This label displays layer's bell icon. */
	private JLabel[] layerIcons;
	/** Per-layer percentage tags. */
	private PercentageTag[] percentTag;
	/** Per-layer percentage tags for gauge control. */
	private PercentYieldTag[] percentYieldTag;
	/**
	 * Layer SG field the material SG editor was opened for; clickMaterialPanelSave writes the
	 * result into it and uses its position in layerSGFields to find the layer.
	 */
	private XCField selectedSGField;

	/**
	 * Canvas placed in the column beside the device panels; it is built from the device panels and
	 * the line image label.
	 */
	private DNSCanvas canvas;
	// JLabel Tags Matrix
	/** Per-layer panels */
	private JPanel[] devicePanels;
	/**
	 * Right-column line panel with voltage, speed, yield and gauge rows.
	 */
	private JPanel lineControlPanel;
	/**
	 * CardLayout holder for the gauge and sheet calculators; it is visible only under the
	 * conditions in showYieldCalculator and doBlenderUpdate.
	 */
	private JPanel yieldCalculatorPanel;

	//--> Globals
	// Scales and multipliers
	// 0 = LB; 1 = KG
	private int wtUnit;
	/**
	 * Factor from raw weight to displayed weight units: the display scale applied to raw
	 * throughput values before formatting. The sent values are never scaled.
	 */
	private double multiplier;
	/** Displayed weight unit. */
	private String weightUnit;
	/** Displayed length unit. */
	private String lengthUnit;

	// Device state data
	/** ArrayList of line devices in the DNS. */
	private final ArrayList<LineDevice> lineDevices;
	// number formats
	/** Formatter for an integer. */
	private NumberFormat nf0;
	/** Formatter for a fixed point number with 1 decimal places. */
	private NumberFormat nf1;
	/** Formatter for a fixed point number with 2 decimal places. */
	private NumberFormat nf2;
	/** Formatter for a fixed point number with 3 decimal places. */
	private NumberFormat nf3;

	// DNS Blender parts
	private final ArrayList<DNSBlender> listeners;
	/** Blenders shown on this screen. */
	private ArrayList<DNSBlender> dnsBlenders;

	// line calculated data for Gauge or Sheet Weight
	// text field for line SpecificGravity
	/** Line specific gravity field */
	private XCField lineSGField;

	/**
	 * Gauge calculator fields. The width and gauge fields show gaugeWidth and targetGauge, which
	 * are kept in millimetres and microns, converted to inches and mils when wtUnit is 0 or 2.
	 */
	private XCField gaugeWidthField;
	private JLabel gaugeWidthUnits;
	private XCField lineTargetGaugeField;
	private JLabel lineTargetGaugeUnits;
	private XCField lineCalcYieldField;
	private JLabel lineCalcYieldUnits;
	/**
	 * Sheet calculator fields. The width is kept in millimetres and the weight in grams per square
	 * metre; both are shown in inches and grams per square foot when wtUnit is 0 or 2.
	 */
	private XCField sheetWidthField;
	private JLabel sheetWidthUnits;
	private XCField sheetWeightField;
	private JLabel sheetWeightUnits;
	private XCField sheetCalcYieldField;
	private JLabel sheetCalcYieldUnits;
	/**
	 * Material SG editor, created on the first click on a layer SG field while SG is calculated
	 * from materials and reused after that.
	 */
	private MaterialSGEditor swMaterialsPanel;
	/**
	 * Message box currently on the modal pane; messageBoxExit removes it and sets this back to
	 * null.
	 */
	private MessageBoxPanel mbx;
	/**
	 * Header color for message boxes, adjusted from the screen background color and replaced when
	 * that setup value changes.
	 */
	private Color hdColor;

	/** Image label for yield gauge. */
	private JLabel imageLabel;

	/**
	 * Column holding every device panel; createDevicePanels builds it and databaseActionPerformed
	 * revalidates it after each handled action.
	 */
	private JPanel panel4Blenders;

	/**
	 * Auto/Manual panel, visible only while lockControl is true.
	 */
	private JPanel lockPanel;
	/**
	 * Layer on the glass pane that hosts keypads, message boxes and editors; the constructor
	 * registers it for component and internal frame events of this frame.
	 */
	private ModalGlassPane modalPane;

	/** Whether the specific gravity is calculated from the materials. */
	private boolean autoCalcSG;
	/**
	 * Set when the user types a line SG in the keypad. While set, doBlenderUpdate stops
	 * recomputing the line SG; clearScreen resets it.
	 */
	private boolean overrideLineSG;
	/**
	 * One flag per device panel, set when a layer SG was entered by hand or through the material
	 * editor. Automatic SG updates then leave that layer's field alone, and a line rebuild carries
	 * the flags over by device id.
	 */
	private boolean[] overrideMachineSGs;
	// Lay-flat width flag
	private boolean layFlat;
	/**
	 * Panel holding the trim label and field; its visibility follows trimControl.
	 */
	private JPanel trimControlPanel;
	// Label to hold percentage
	private XCField trimValueLabel;
	// Line and layer control change buttons
	private JButton autoButton;
	private JButton manualButton;
	/**
	 * Last lock-panel state seen. doBlenderUpdate compares the master's new state with it and only
	 * touches the panel when the two differ.
	 */
	private boolean lockControl = false;
	// Gauge control
	private boolean gaugeControl = false;
	/**
	 * Sheet-weight and trim control options, read from server setup in the constructor and changed
	 * later by setup actions.
	 */
	private boolean sheetControl = false;
	private boolean trimControl = false;
	/**
	 * Trim percentage applied to sent throughputs, and the device id that takes the trim
	 * correction; -1 means no primary device. Both come from the server in switchLine and change
	 * through sendTrimPercent.
	 */
	private double trimPct;
	private int trimPrimaryId = -1;
	/**
	 * Shows the MGF offset row of each layer panel; read at start and changed by the layer offset
	 * setup action.
	 */
	private boolean useLayerOffsets;
	/**
	 * Target gauge in microns, as last received from the server or typed; setTargetGauge stores it
	 * and refreshes its field in the unit for wtUnit.
	 */
	private float targetGauge;
	/**
	 * Gauge width in millimetres; layFlat doubles it wherever a yield or gauge is computed from
	 * it.
	 */
	private float gaugeWidth;
	/**
	 * Sheet width in millimetres, used by the sheet calculator as metres after dividing by 1000.
	 */
	private float sheetWidth;
	/**
	 * Sheet weight in grams per square metre, as stored by setSheetWeight.
	 */
	private float sheetWeight;

	private JPanel lineThroughputPanel;

	/** Line voltage read from the yield mode devices. */
	private int lineVoltage;
	/** Calculated line specific gravity. */
	private double lineSGValue;
	/**
	 * First three rule values of the line data. Only the third is read here: in setLineYield a
	 * value of 1 lets the yield be sent even with gauge control on.
	 */
	private final int[] lineRules = new int[3];

	/**
	 * Selectors telling updateYield which of its three inputs the caller is supplying: line SG,
	 * gauge width or target gauge.
	 */
	private static final int LINE_SG = 5;
	private static final int WIDTH = 6;
	private static final int GAUGE = 7;
	/**
	 * Size of every per-layer array made in the constructor. The arrays are indexed by device
	 * position, so each device index used with them must be below this size.
	 */
	private static final int MAX_DEVICE_PANELS = 7;

	/**
	 * Action commands of the line combo box and of the Auto and Manual buttons, dispatched in
	 * actionPerformed.
	 */
	private static final String LINES = "lines";
	private static final String LINE_LOCK = "lineLock";
	private static final String LINE_UNLOCK = "lineUnlock";

	public DNSScreen(ServerConnection connection, String title)
	{
		// The four flags make the frame resizable, closable, maximizable and iconifiable.
		super(title, true, true, true, true);

		this.connection = connection;
		this.eventMonitor = G2Client.get().getEventMonitor();

		// The modal pane sits on the glass pane with a null layout, so popups are placed by
		// absolute coordinates computed from this frame's size.
		JPanel glassPane = (JPanel)getGlassPane();
		glassPane.setLayout(null);
		modalPane = new ModalGlassPane();
		glassPane.add(modalPane);
		addComponentListener(modalPane);
		addInternalFrameListener(modalPane);

		listeners = new ArrayList<>();
		lineDevices = new ArrayList<LineDevice>();
		dnsBlenders = new ArrayList<DNSBlender>();

		// All formatters use the English locale, so the texts they write into fields can be read
		// back by parseNumber, which also parses with the English locale.
		nf0 = NumberFormat.getInstance(Locale.ENGLISH);
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);

		nf1 = NumberFormat.getInstance(Locale.ENGLISH);
		nf1.setMinimumFractionDigits(1);
		nf1.setMaximumFractionDigits(1);

		nf2 = NumberFormat.getInstance(Locale.ENGLISH);
		nf2.setMinimumFractionDigits(2);
		nf2.setMaximumFractionDigits(2);

		nf3 = NumberFormat.getInstance(Locale.ENGLISH);
		nf3.setMinimumFractionDigits(3);
		nf3.setMaximumFractionDigits(3);

		// The weight unit is set before any panel is built because it fixes multiplier and the
		// unit strings that the fields' texts use.
		initWtUnit(G2Client.get().getWeightUnit());

		// Gauge, trim, offset and sheet options are read before the panels are built so the
		// initial layout and calculator choice can use them; an option that cannot be read stays
		// false.
		getServerDefaults(connection);

		// Reads the screen background and text colors from setup; databaseActionPerformed watches
		// the same two setup ids to recolor the screen later.
		Color[] colors = G2Client.get().getColors(
			new int[] { 2000074, 2000076 }
			, new int[] { SetupData.DNSSCREEN_BG, SetupData.DNSSCREEN_FG }
			);

		hdColor = Utils.adjustColor(colors[0]);

		// The per-layer arrays get a fixed size here, but their components are only created by
		// createDevicePanels once a line's devices are known.
		layerIDLabels = new JLabel[MAX_DEVICE_PANELS];
		descriptionLabel = new XCField[MAX_DEVICE_PANELS];
		layerSGLabels = new JLabel[MAX_DEVICE_PANELS];
		layerVoltageLabels = new JLabel[MAX_DEVICE_PANELS];
		layerOffsetLabels = new JLabel[MAX_DEVICE_PANELS];
		layerAlarmLabels = new JLabel[MAX_DEVICE_PANELS];
		layerTitleBars = new JPanel[MAX_DEVICE_PANELS];
		layerIDFields = new XCField[MAX_DEVICE_PANELS];
		layerVoltageFields = new XCField[MAX_DEVICE_PANELS];
		layerPercentFields = new XCField[MAX_DEVICE_PANELS];
		layerPercentTargetFields = new XCField[MAX_DEVICE_PANELS];
		layerOffsetFields = new XCField[MAX_DEVICE_PANELS];
		layerThruputFields = new XCField[MAX_DEVICE_PANELS];
		layerSGFields = new XCField[MAX_DEVICE_PANELS];
		layerIcons = new JLabel[MAX_DEVICE_PANELS];

		percentTag = new PercentageTag[MAX_DEVICE_PANELS];
		percentYieldTag = new PercentYieldTag[MAX_DEVICE_PANELS];

		// Grid columns 2 to 4 hold the middle stack, a stretching spacer and the right column.
		// Columns 0 and 1 are filled later by createDevicePanels with the device panel column and
		// the canvas.
		JPanel contentPanel = new JPanel(new GridBagLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		contentPanel.setBackground(colors[0]);
		contentPanel.setForeground(colors[1]);

		GridBagConstraints gridConstraints = new GridBagConstraints();

		gridConstraints.gridx = 2;
		gridConstraints.gridy = 0;
		gridConstraints.anchor = GridBagConstraints.LINE_START;
		gridConstraints.fill = GridBagConstraints.VERTICAL;
		gridConstraints.weighty = 1;

		contentPanel.add(createMiddlePanel(), gridConstraints);

		JPanel spacerPanel = new JPanel();
		spacerPanel.setOpaque(false);

		gridConstraints = new GridBagConstraints();

		gridConstraints.gridx = 3;
		gridConstraints.gridy = 0;
		gridConstraints.anchor = GridBagConstraints.LINE_END;
		gridConstraints.fill = GridBagConstraints.BOTH;
		gridConstraints.weightx = 1;
		gridConstraints.weighty = 1;

		contentPanel.add(spacerPanel, gridConstraints);

		gridConstraints = new GridBagConstraints();
		gridConstraints.anchor = GridBagConstraints.LINE_END;

		gridConstraints.gridx = 4;
		gridConstraints.gridy = 0;
		gridConstraints.fill = GridBagConstraints.VERTICAL;
		gridConstraints.weightx = 0;
		gridConstraints.weighty = 1;

		contentPanel.add(createRightPanel(), gridConstraints);

		setContentPane(contentPanel);

		// hide panels initially
		lockPanel.setVisible(false);
		imageLabel.setVisible(false);
		lineThroughputPanel.setVisible(false);
		lineControlPanel.setVisible(false);
		trimControlPanel.setVisible(false);
		lineModeLabel.setVisible(false);
		yieldCalculatorPanel.setVisible(false);

		// The combo box fires LINES, and actionPerformed clears the current line before switching
		// to the new selection.
		lines.setActionCommand(LINES);
		lines.addActionListener(this);

		// Registers this screen for database actions, which arrive in databaseActionPerformed.
		G2Client.get().addDatabaseListener(this);
	}

	// stacks the lock and throughput panels above the image and the trim panel below it,
	// with the line mode label centred at the bottom
	private LayoutManager middleManager = new LayoutManager()
	{
		public void addLayoutComponent(String name, Component component)
		{
		}

		public void removeLayoutComponent(Component component)
		{
		}

		// Width is the throughput panel's preferred width plus insets; height is whatever the
		// container already has, so the grid cell's vertical fill decides it.
		public Dimension preferredLayoutSize(Container container)
		{
			Dimension preferredSize = lineThroughputPanel.getPreferredSize();
			Insets insets = container.getInsets();

			return new Dimension(
				insets.left + preferredSize.width + insets.right
				, container.getHeight()
				);
		}

		public Dimension minimumLayoutSize(Container container)
		{
			return preferredLayoutSize(container);
		}

		// The image is centred vertically over the full width; the throughput panel goes 10 pixels
		// above it and the lock panel 10 above that, the trim panel 10 below it, and the mode
		// label 5 pixels from the bottom, centred. Example: in a 600 pixel tall container with a
		// 200 pixel image, the image starts at y 200 and the trim panel at y 410. Hidden
		// components are still given bounds, so they appear in place when shown.
		public void layoutContainer(Container container)
		{
			Dimension preferredSize = imageLabel.getPreferredSize();

			int y = (container.getHeight() - preferredSize.height) / 2;

			imageLabel.setBounds(0, y, container.getWidth(), preferredSize.height);

			preferredSize = lineThroughputPanel.getPreferredSize();

			y = imageLabel.getY() - preferredSize.height - 10;

			lineThroughputPanel.setBounds(0, y, container.getWidth(), preferredSize.height);

			preferredSize = lockPanel.getPreferredSize();

			y = lineThroughputPanel.getY() - preferredSize.height - 10;

			lockPanel.setBounds(0, y, container.getWidth(), preferredSize.height);

			preferredSize = trimControlPanel.getPreferredSize();

			y = imageLabel.getY() + imageLabel.getHeight() + 10;

			trimControlPanel.setBounds(0, y, container.getWidth(), preferredSize.height);

			preferredSize = lineModeLabel.getPreferredSize();

			int x = (container.getWidth() - preferredSize.width) / 2;

			y = container.getHeight() - preferredSize.height - 5;

			lineModeLabel.setBounds(x, y, preferredSize.width, preferredSize.height);
		}
	};

	/**
	 * Creates the middle stack and stores each part in a field, because middleManager positions
	 * the parts by those fields rather than by constraints; the fields must be set before the
	 * first layout.
	 */
	private JPanel createMiddlePanel()
	{
		JPanel middlePanel = new JPanel(middleManager);
		middlePanel.setOpaque(false);

		lockPanel = createLockPanel();
		middlePanel.add(lockPanel);

		lineThroughputPanel = createThroughputPanel();
		middlePanel.add(lineThroughputPanel);

		// Line image shown in the middle; it stays hidden until a real line is selected.
		ImageIcon icon = new ImageIcon(getClass().getResource("/icons/DNS.png"));

		imageLabel = new JLabel(icon);
		middlePanel.add(imageLabel);

		trimControlPanel = createTrimPanel();
		middlePanel.add(trimControlPanel);

		lineModeLabel = new JLabel();
		lineModeLabel.setFont(G2Prefs.LABEL_FONT);
		middlePanel.add(lineModeLabel);

		return middlePanel;
	}

	private JPanel createRightPanel()
	{
		// The Lines label and combo box; this panel becomes row 0 of rightPanel.
		JPanel linesPanel = new JPanel(new GridBagLayout());
		linesPanel.setOpaque(false);

		JLabel linesLabel = new JLabel(getMsg("Lines"), SwingConstants.RIGHT);
		linesLabel.setFont(G2Prefs.LABEL_FONT);
		linesLabel.setForeground(getForeground());

		GridBagConstraints gridConstraints = new GridBagConstraints();
		gridConstraints.gridx = 0;
		gridConstraints.weightx = 0;
		gridConstraints.anchor = GridBagConstraints.LINE_END;
		gridConstraints.insets = new Insets(0, 0, 0, 3);

		linesPanel.add(linesLabel, gridConstraints);

		lines = new JComboBox<ComboItem>();
		lines.setFont(G2Prefs.LABEL_FONT);
		lines.setBackground(Color.WHITE);
		lines.setForeground(getForeground());

		gridConstraints = new GridBagConstraints();
		gridConstraints.gridx = 1;
		gridConstraints.weightx = 1;
		gridConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridConstraints.anchor = GridBagConstraints.FIRST_LINE_END;

		linesPanel.add(lines, gridConstraints);

		JPanel rightPanel = new JPanel(new GridBagLayout());
		rightPanel.setOpaque(false);

		gridConstraints = new GridBagConstraints();
		gridConstraints.gridx = 0;
		gridConstraints.gridy = 0;
		gridConstraints.weightx = 1;
		gridConstraints.weighty = 0;
		gridConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridConstraints.anchor = GridBagConstraints.FIRST_LINE_END;

		rightPanel.add(linesPanel, gridConstraints);

		// Both calculators sit in one CardLayout so showYieldCalculator can switch between them
		// without rebuilding the column.
		yieldCalculatorPanel = new JPanel(new CardLayout());

		yieldCalculatorPanel.add(createGaugeControlPanel(), GAUGE_PANEL);
		yieldCalculatorPanel.add(createSheetControlPanel(), SHEET_PANEL);

		gridConstraints = new GridBagConstraints();
		gridConstraints.gridx = 0;
		gridConstraints.gridy = 1;
		gridConstraints.gridwidth = 1;
		gridConstraints.gridheight = 1;
		gridConstraints.weighty = 0;
		gridConstraints.anchor = GridBagConstraints.LINE_END;
		gridConstraints.insets = new Insets(10, 0, 0, 0);	// space above the calculators

		rightPanel.add(yieldCalculatorPanel, gridConstraints);

		gridConstraints = new GridBagConstraints();
		JLabel spacer = new JLabel();
		gridConstraints.gridx = 0;
		gridConstraints.gridy = 2;
		gridConstraints.weighty = 0.8;
		gridConstraints.gridheight = 1;

		rightPanel.add(spacer, gridConstraints);

		lineControlPanel = createDSPanel();

		gridConstraints = new GridBagConstraints();

		gridConstraints.gridx = 0;
		gridConstraints.gridy = 3;
		gridConstraints.gridwidth = 1;
		gridConstraints.gridheight = 1;
		gridConstraints.weightx = 1.0f;
		gridConstraints.anchor = GridBagConstraints.LINE_END;

		rightPanel.add(lineControlPanel, gridConstraints);

		gridConstraints = new GridBagConstraints();
		spacer = new JLabel();
		gridConstraints.gridx = 0;
		gridConstraints.gridy = 4;
		gridConstraints.weighty = 1.0f;
		gridConstraints.gridheight = 1;

		rightPanel.add(spacer, gridConstraints);

		return rightPanel;
	}

	private JLabel lineVoltageLabel;

	/** Line voltage field */
	private XCField lineVoltageField;
	private JLabel lineVoltageUnits;

	/** Displays the target line speed */
	private XCField lineTargetSpeedField;
	/** Line Speed text field */
	private LineSpeed lineSpeedField;
	private JLabel lineSpeedUnits;

	/** Displays the target line yield */
	private XCField lineTargetYieldField;
	/** Line yield display */
	private YieldTag lineYieldField;
	private JLabel lineYieldUnits;

	private JLabel lineGaugeLabel;
	// line gauge
	private XCField lineGaugeField;
	private JLabel lineGaugeUnits;

	/**
	 * Builds the line panel as a grid with Target in column 1, Actual in column 2 and units in
	 * column 3; rows are voltage, speed, yield and gauge. Voltage has only the actual field, which
	 * is also the clickable one. Speed and yield have a clickable target field and a display;
	 * gauge only shows the value computed by updateDSFields.
	 */
	private JPanel createDSPanel()
	{
		JLabel targetLabel = createLabel(getMsg("Target"), SwingConstants.LEADING);
		JLabel actualLabel = createLabel(getMsg("Actual"), SwingConstants.LEADING);

		lineVoltageLabel = createLabel(getMsg("Voltage"), SwingConstants.TRAILING);

		lineVoltageField = new XCField("", SwingConstants.TRAILING);
		lineVoltageField.setMinimumSize(new Dimension(70, 20));
		lineVoltageField.setPreferredSize(new Dimension(70, 20));
		// Clicks on the clickable fields reach mouseReleased, which decides by line mode and lock
		// state whether a keypad opens.
		lineVoltageField.addMouseListener(this);

		lineVoltageUnits = createLabel(getMsg("volts"), SwingConstants.LEADING);

		JLabel speedLabel = createLabel(getMsg("Line Speed"), SwingConstants.TRAILING);

		// LineSpeed and YieldTag are fed by listeners attached in resetDSFields; their texts are
		// formatted later by updateDSFields.
		lineSpeedField = new LineSpeed();
		lineSpeedField.setFont(G2Prefs.LABEL_FONT);
		lineSpeedField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		lineSpeedField.setHorizontalAlignment(SwingConstants.RIGHT);
		lineSpeedField.setMinimumSize(new Dimension(70, 20));
		lineSpeedField.setPreferredSize(new Dimension(70, 20));

		lineTargetSpeedField = new XCField("", SwingConstants.TRAILING);
		lineTargetSpeedField.setMinimumSize(new Dimension(70, 20));
		lineTargetSpeedField.setPreferredSize(new Dimension(70, 20));
		lineTargetSpeedField.addMouseListener(this);

		lineSpeedUnits = createLabel("", SwingConstants.LEADING);

		JLabel yieldLabel = createLabel(getMsg("Yield"), SwingConstants.TRAILING);

		lineYieldField = new YieldTag();
		lineYieldField.setFont(G2Prefs.LABEL_FONT);
		lineYieldField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		lineYieldField.setHorizontalAlignment(SwingConstants.RIGHT);
		lineYieldField.setMinimumSize(new Dimension(70, 20));
		lineYieldField.setPreferredSize(new Dimension(70, 20));

		lineTargetYieldField = new XCField("", SwingConstants.TRAILING);
		lineTargetYieldField.setMinimumSize(new Dimension(70, 20));
		lineTargetYieldField.setPreferredSize(new Dimension(70, 20));
		lineTargetYieldField.addMouseListener(this);

		lineYieldUnits = createLabel("", SwingConstants.LEADING);

		lineGaugeLabel = createLabel(getMsg("Gauge"), SwingConstants.TRAILING);

		lineGaugeField = new XCField("", SwingConstants.TRAILING);
		lineGaugeField.setMinimumSize(new Dimension(70, 20));
		lineGaugeField.setPreferredSize(new Dimension(70, 20));

		lineGaugeUnits = createLabel("", SwingConstants.LEADING);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(BLUE);
		panel.setBorder(BorderFactory.createLineBorder(Color.BLUE));

		GridBagConstraints gridConstraints = new GridBagConstraints();

		gridConstraints.fill = GridBagConstraints.NONE;

		gridConstraints.insets = new Insets(0, 0, 2, 3);
		gridConstraints.anchor = GridBagConstraints.CENTER;

		gridConstraints.gridwidth = 1;
		gridConstraints.gridheight = 1;
		gridConstraints.gridx = 1;
		gridConstraints.gridy = 0;
		gridConstraints.weightx = 1.0f;
		gridConstraints.weighty = 0;

		panel.add(targetLabel, gridConstraints);

		gridConstraints.gridx = 2;

		panel.add(actualLabel, gridConstraints);

		// voltage

		gridConstraints.insets = new Insets(0, 0, 2, 3);
		gridConstraints.anchor = GridBagConstraints.NORTHEAST;
		gridConstraints.gridwidth = 1;
		gridConstraints.gridheight = 1;
		gridConstraints.gridx = 0;
		gridConstraints.gridy = 1;
		gridConstraints.weightx = 0;
		gridConstraints.weighty = 0;

		panel.add(lineVoltageLabel, gridConstraints);

		gridConstraints.gridx = 2;
		gridConstraints.weightx = 0;
		gridConstraints.fill = GridBagConstraints.HORIZONTAL;

		panel.add(lineVoltageField, gridConstraints);

		gridConstraints.gridx = 3;
		gridConstraints.fill = GridBagConstraints.NONE;
		gridConstraints.anchor = GridBagConstraints.WEST;

		panel.add(lineVoltageUnits, gridConstraints);

		// speed

		gridConstraints.insets = new Insets(2, 0, 3, 3);
		gridConstraints.anchor = GridBagConstraints.NORTHEAST;
		gridConstraints.gridx = 0;
		gridConstraints.gridy = 2;
		gridConstraints.gridwidth = 1;
		gridConstraints.weightx = 0;
		gridConstraints.weighty = 0;

		panel.add(speedLabel, gridConstraints);

		gridConstraints.anchor = GridBagConstraints.NORTHEAST;
		gridConstraints.gridx = 2;
		gridConstraints.weightx = 0;
		gridConstraints.fill = GridBagConstraints.HORIZONTAL;

		panel.add(lineSpeedField, gridConstraints);

		gridConstraints.insets = new Insets(2, 0, 3, 3);
		gridConstraints.fill = GridBagConstraints.BOTH;
		gridConstraints.weightx = 0;
		gridConstraints.gridx = 1;

		panel.add(lineTargetSpeedField, gridConstraints);

		gridConstraints.gridx = 3;
		gridConstraints.weightx = 0;
		gridConstraints.fill = GridBagConstraints.NONE;
		gridConstraints.anchor = GridBagConstraints.WEST;

		panel.add(lineSpeedUnits, gridConstraints);

		// yield

		gridConstraints.anchor = GridBagConstraints.NORTHEAST;
		gridConstraints.gridx = 0;
		gridConstraints.gridy = 3;
		gridConstraints.weightx = 0;
		gridConstraints.gridwidth = 1;
		gridConstraints.weighty = 1;

		panel.add(yieldLabel, gridConstraints);

		gridConstraints.gridx = 2;
		gridConstraints.weightx = 0;
		gridConstraints.fill = GridBagConstraints.HORIZONTAL;

		panel.add(lineYieldField, gridConstraints);

		gridConstraints.fill = GridBagConstraints.BOTH;
		gridConstraints.gridx = 1;

		panel.add(lineTargetYieldField, gridConstraints);

		gridConstraints.fill = GridBagConstraints.NONE;
		gridConstraints.anchor = GridBagConstraints.WEST;
		gridConstraints.gridx = 3;

		panel.add(lineYieldUnits, gridConstraints);

		// gauge

		gridConstraints.anchor = GridBagConstraints.NORTHEAST;
		gridConstraints.gridx = 0;
		gridConstraints.gridy = 4;
		gridConstraints.weightx = 0;
		gridConstraints.gridwidth = 1;
		gridConstraints.weighty = 1;

		panel.add(lineGaugeLabel, gridConstraints);

		gridConstraints.gridx = 2;

		panel.add(lineGaugeField, gridConstraints);

		// The gauge row has no target field; only its units label goes in column 3.
		gridConstraints.fill = GridBagConstraints.BOTH;
		gridConstraints.gridx = 1;
		gridConstraints.fill = GridBagConstraints.NONE;
		gridConstraints.anchor = GridBagConstraints.WEST;
		gridConstraints.gridx = 3;

		panel.add(lineGaugeUnits, gridConstraints);

		return panel;
	}

	/**
	 * Total throughput label over a fixed 200 by 28 field. The field sums device throughputs
	 * through listeners attached in resetDSFields, and a release on it opens the total throughput
	 * keypad when mouseReleased allows it.
	 */
	private JPanel createThroughputPanel() {
		
		Font font = new Font("SansSerif", Font.BOLD, 16);
		
		JLabel label = new JLabel(getMsg("Total Throughput"));
		label.setFont(font);
		
		lineThruputField = new TotalThruput();
		lineThruputField.setFont(font);
		lineThruputField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		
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

	/**
	 * Gauge calculator: the line SG in red, the editable width and target gauge in green, and the
	 * calculated yield at the bottom. The width and gauge units are set by setGaugeWidth and
	 * setTargetGauge, the yield units by updateDSFields.
	 */
	private JPanel createGaugeControlPanel() {
		
		JLabel label = createLabel(getMsg("Specific Gravity"), SwingConstants.TRAILING);
		
		lineSGField = new XCField("", SwingConstants.TRAILING);
		lineSGField.setForeground(Color.RED);
		lineSGField.setMinimumSize(new Dimension(70, 20));
		lineSGField.setPreferredSize(new Dimension(70, 20));
		lineSGField.addMouseListener(this);
		
		JLabel sgUnitsLabel = new JLabel();
		// HTML text puts the cube as a superscript in the SG units label.
		sgUnitsLabel.setText("<html>" + getMsg("g/cm") + "<sup>3</sup></html>");
		sgUnitsLabel.setFont(G2Prefs.LABEL_FONT);
		
		JLabel widthLabel = createLabel(getMsg("Width"), SwingConstants.TRAILING);
		
		gaugeWidthField = new XCField("", SwingConstants.TRAILING);
		gaugeWidthField.setBackground(Color.GREEN);
		gaugeWidthField.setMinimumSize(new Dimension(70, 20));
		gaugeWidthField.setPreferredSize(new Dimension(70, 20));
		gaugeWidthField.addMouseListener(this);
		
		gaugeWidthUnits = createLabel("", SwingConstants.LEADING);
		
		JLabel gaugeLabel = createLabel(getMsg("Gauge"), SwingConstants.TRAILING);
		
		lineTargetGaugeField = new XCField("", SwingConstants.TRAILING);
		lineTargetGaugeField.setBackground(Color.GREEN);
		lineTargetGaugeField.setMinimumSize(new Dimension(70, 20));
		lineTargetGaugeField.setPreferredSize(new Dimension(70, 20));
		lineTargetGaugeField.addMouseListener(this);
		
		lineTargetGaugeUnits = createLabel("", SwingConstants.LEADING);
		
		JLabel calcYieldLabel = createLabel(getMsg("Calculated Yield"), SwingConstants.LEADING);
		
		lineCalcYieldField = new XCField("", SwingConstants.TRAILING);
		lineCalcYieldField.setMinimumSize(new Dimension(70, 20));
		lineCalcYieldField.setPreferredSize(new Dimension(70, 20));
		lineCalcYieldUnits = createLabel("", SwingConstants.LEADING);
		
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
		p.add(lineSGField, c);
		
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 2, 2, 5);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 3;
		c.weightx = 0.0D;
		p.add(sgUnitsLabel, c);
		
		// The calculator icon spans the width and gauge rows in column 0.
		JLabel calcIcon = new JLabel(new ImageIcon(this.getClass().getResource(CALC_GIF)));
		
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2, 5, 2, 2);
		c.weighty = 0.0D;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 2;
		p.add(calcIcon, c);
		
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2, 2, 2, 2);
		c.weighty = 0.0D;
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		p.add(widthLabel, c);
		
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
		p.add(gaugeLabel, c);
		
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
		p.add(calcYieldLabel, c);
		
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
	
	/**
	 * Sheet calculator with the same column layout as the gauge calculator: editable width and
	 * weight in green and the calculated yield below them.
	 */
	private JPanel createSheetControlPanel() {
		
		JLabel label = createLabel(getMsg("Width"), SwingConstants.TRAILING);
		
		sheetWidthField = new XCField("", SwingConstants.TRAILING);
		sheetWidthField.setBackground(Color.GREEN);
		sheetWidthField.setMinimumSize(new Dimension(70, 20));
		sheetWidthField.setPreferredSize(new Dimension(70, 20));
		sheetWidthField.addMouseListener(this);
		sheetWidthUnits = createLabel("", SwingConstants.LEADING);
		
		JLabel weightLabel = createLabel(getMsg("Weight"), SwingConstants.TRAILING);
		
		sheetWeightField = new XCField("", SwingConstants.TRAILING);
		sheetWeightField.setBackground(Color.GREEN);
		sheetWeightField.setMinimumSize(new Dimension(70, 20));
		sheetWeightField.setPreferredSize(new Dimension(70, 20));
		sheetWeightField.addMouseListener(this);
		
		sheetWeightUnits = createLabel("", SwingConstants.LEADING);
		
		JLabel calcYieldLabel = createLabel(getMsg("Calculated Yield"), SwingConstants.LEADING);
		
		sheetCalcYieldField = new XCField("", SwingConstants.TRAILING);
		sheetCalcYieldField.setMinimumSize(new Dimension(70, 20));
		sheetCalcYieldField.setPreferredSize(new Dimension(70, 20));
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
		
		JLabel calcIcon = new JLabel(new ImageIcon(this.getClass().getResource(CALC_GIF)));
		
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2, 5, 2, 2);
		c.weighty = 0.0D;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 2;
		p.add(calcIcon, c);
		
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2, 2, 2, 2);
		c.weighty = 0.0D;
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		p.add(weightLabel, c);
		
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
		p.add(calcYieldLabel, c);
		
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
	
	/**
	 * A label and the green trim field; the field shows trimPct with one decimal, and a click
	 * opens the trim editor only while trimControl is on.
	 */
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
	
	/**
	 * Auto sends LINE_LOCK and Manual LINE_UNLOCK to actionPerformed. switchLine and
	 * doBlenderUpdate swap the two backgrounds between green and the default button color to show
	 * whether the whole line is locked.
	 */
	private JPanel createLockPanel() {
		
		autoButton = new JButton(getMsg("Auto"));
		autoButton.setBackground(G2Prefs.BUTTON_BG);
		autoButton.setFont(G2Prefs.BUTTON_FONT);
		autoButton.setActionCommand(LINE_LOCK);
		autoButton.addActionListener(this);
		
		manualButton = new JButton(getMsg("Manual"));
		manualButton.setBackground(Color.GREEN);
		manualButton.setFont(G2Prefs.BUTTON_FONT);
		manualButton.setActionCommand(LINE_UNLOCK);
		manualButton.addActionListener(this);
		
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
	 * Applies the percent editor's result. For each device it stores and shows the target percent
	 * and offset and sends both to the server, printing remote errors and going on. It then works
	 * out one throughput per device from the current total and sends it to each locked device; the
	 * first refused send shows a message and stops the rest.
	 */
	private void sendPercentages(int[] percents, int[] offsets) {
		
		String lineName = getSelectedLineName();
		
		for (int i = 0; i < lineDevices.size(); i++) {
			
			LineDevice d = lineDevices.get(i);
			
			int percent = percents[i];
			
			d.setTargetPercent(percent);
			// Target percent is in tenths, so 255 shows as 25.5; the offset is in hundredths, so
			// 150 shows as 1.50.
			layerPercentTargetFields[i].setText(nf1.format(percent / 10.0));
			
			int offset = offsets[i];
			
			d.setLayerOffset(offset);
			layerOffsetFields[i].setText(nf2.format(offset / 100.0));
			
			try {
				
				connection.server.setPercent(lineName, d.getId(), percent);
				connection.server.setLayerOffset(lineName, d.getId(), offset);
			}
			catch (RemoteException x) {
				x.printStackTrace();
			}
		}
		
		// Total is the raw total throughput held by the field, taken as a whole number.
		double totalTarget = lineThruputField.getDisplayValue().longValue();
		double machineTargets[] = new double[this.lineDevices.size()];
		
		// If there's no gauge control, distribute by percent.
		
		if (gaugeControl == false) {
			
			// distribute total target by percent
			
			for (int i = 0; i < this.lineDevices.size(); i++) {
				// Weight split: a target of 400 tenths (40.0 percent) and a total of 1000 give 400
				// for that device.
				machineTargets[i] = (lineDevices.get(i).getTargetPercent() / 1000.0) * totalTarget;
			}
		}
		else {
			
			// distribute total target by gauge, weighting each device's share by its SG
			
			// sum of each device's actual throughput divided by its SG
			
			double totalMass = 0.0D;
			
			// Volume split: each device's volume is its throughput over its SG, the target share
			// is applied to the total volume and turned back into weight with the device's own SG.
			// Example: volumes 500 and 500, a target of 600 and SG 1.2 give 0.6 × 1000 × 1.2 =
			// 720.
			for (LineDevice d : this.lineDevices) {
				totalMass += (d.getThruput() / d.getSG());
			}
			
			// set machine targets
			
			for (int i = 0; i < this.lineDevices.size(); i++) {
				
				LineDevice d = this.lineDevices.get(i);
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
					
					String eventId = this.getEventId();
					
					// trimThroughput receives the total as its adjust value, so the trim primary
					// device has the extra trim taken off while the others are only scaled. The
					// logged text is the untrimmed target in display units.
					if (this.sendThroughput(d, this.trimThroughput(machineTargets[i], totalTarget, d.getId()), eventId)) {
						
						this.logEvent(
							eventId,
							3,
							THRUPUT_GIF,
							this.nf2.format(machineTargets[i] * this.multiplier),
							d.getId());
					}
					else {
						
						this.showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
						
						// exit all iteration and stop processing
						
						return;
					}
				}
				catch (RemoteException ex) {
					System.err.println("(DNSScreen:applyButton_Clicked):");
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Blanks every layer's target percent and offset fields and sends zero for both to the server;
	 * a remote error is printed and the next device is still handled. The LineDevice objects keep
	 * their stored target and offset.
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
	 * Detaches each device from the line throughput and speed displays and from its percentage
	 * tag, hides its panel, empties lineDevices, detaches the yield display, blanks the line
	 * fields, drops every SG override and hides the line-level panels. Line switches and the
	 * line-table rebuild call it before createDSFields adds listeners and panels again.
	 */
	private void clearScreen() {
		
		for (int i = 0; i < lineDevices.size(); i++) {
			
			LineDevice d = lineDevices.get(i);
			
			d.removeThruputListener(lineThruputField);
			d.removeLineSpeedListener(lineSpeedField);
			
			// The device-side throughput listener of the percentage tag is removed only when gauge
			// control is off.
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
	 * Acts only on a locked device. It sends a zero throughput, then restores the device's stored
	 * voltage through the XCV parameter under the same event id. Only the voltage request's answer
	 * decides between the error box and the unlock row in the event monitor; a remote error is
	 * printed.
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
					
					eventMonitor.addRow(
						new KeyCell(new ResponseKey(eventId, 6)),
						new JLabel(new ImageIcon(this.getClass().getResource(THRUPUT_GIF))),
						new JLabel(new ImageIcon(this.getClass().getResource(UNLOCK))),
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

    /**
     * Applies the throughput editor's result in two passes. First it walks the lock flags by
     * device position, unlocking devices whose flag is false and line-locking the others, logging
     * each accepted lock. Then it sends each listed throughput to its device by id, logging each
     * accepted send. A throughput failure shows one message and returns before lock failures are
     * reported; each failed lock then shows the throughput failure message.
     */
    private void sendThroughputsAndLocks(List<DownloadValue> throughputs, boolean[] locks) {
        boolean[] lockErrs = new boolean[locks.length]; // used to track lock errors
        Arrays.fill(lockErrs, false);
        // Send the locks first, then the throughput(s).
        for (int i = 0; locks.length > 0 && i < locks.length && i < lineDevices.size(); i++) {
            LineDevice ld = lineDevices.get(i);
            if (!locks[i]) {
                unlockDevice(ld);
            } else {
                try {
                    String eventID = getEventId();
                    String selLineName = getSelectedLineName();
                    lockErrs[i] = !connection.server.lineLockDevice(connection.clientId, selLineName, ld.getId(), eventID);
                    if (!lockErrs[i]) {
                        eventMonitor.addRow(new KeyCell(new ResponseKey(eventID, 3)), new JLabel(new ImageIcon(getClass()
                                .getResource(THRUPUT_GIF))),
                                new JLabel(new ImageIcon(getClass().getResource(LOCK))),
                                new JLabel(Short.toString(ld.getId())), new StatusCell());
                    }
                } catch (RemoteException e) {
                    // A RemoteException counts as a failed lock.
                    e.printStackTrace();
                    lockErrs[i] = true;
                }
            }
        }
        // Then deal with the throughput(s).
        boolean[] err = new boolean[throughputs.size()];
        try {
            for (int i = 0; i < throughputs.size(); i++) {
                DownloadValue thruput = throughputs.get(i);
                // Values are cut to whole raw units before sending.
                long thruputval = thruput.getValue().longValue();
                // Ids that are not on this line are skipped without a message and leave their
                // error flag false.
                LineDevice ld = findDevice(thruput.getId());
                if (ld != null) {
                    String eventID = getEventId();
                    err[i] = !sendThroughput(ld, thruputval, eventID);
                    if (!err[i])
                        logEvent(eventID, 3, THRUPUT_GIF, nf2.format(thruputval
                                * multiplier), thruput.getId());
                }
            }
        } catch (RemoteException e) {
            System.err.println("(DNSScreen:downloadThruputButton_Clicked):");
            e.printStackTrace();
            showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
            return;
		}
        // Throughput failures are checked first; one is enough to show the box and skip the lock
        // report.
        for (boolean e : err) {
            if (e) {
                showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
				return;
			}
        }
        for (boolean e : lockErrs) {
            if (e) {
                showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
            }
        }
    }

    /**
     * Sends each value by device id through the id overload of sendThroughput and logs each
     * accepted one in display units. The first failure, including an id not on this line, shows a
     * message and stops the remaining sends.
     */
    private void sendThroughputs(List<DownloadValue> throughputs) {
        try {
            for (DownloadValue downloadValue : throughputs) {
                String eventID = getEventId();
                boolean error = !sendThroughput(downloadValue.getId(), downloadValue.getValue().longValue(), eventID);
                if (error) {
                    showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
                    return;
                }
                logEvent(eventID, 3, THRUPUT_GIF, nf2.format(downloadValue.getValue().longValue()
                        * multiplier), downloadValue.getId());
            }
        } catch (RemoteException e) {
            System.err.println("(DNSScreen:sendThroughputs):");
            e.printStackTrace();
            showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
        }
    }

    /** Creates a label in the label font, colored like the content pane. */
    private JLabel createLabel(String text, int alignment) {
        // The color is copied from the content pane when the label is made, so a later text-color
        // setup change does not reach labels that already exist.
        JLabel result = new JLabel(text, alignment);
        result.setFont(G2Prefs.LABEL_FONT);
        result.setForeground(this.getContentPane().getForeground());
        return result;
    }

    /**
     * Creates one framed device panel per blender, laid out vertically inside a
     * single container panel. The container gets the first GridBagConstraints
     * column of the content pane and the drawing canvas the next one.
     */
    private void createDevicePanels(int devices) {
        devicePanels = new JPanel[devices];
        GridBagConstraints gbc = new GridBagConstraints();
        // Override flags are recreated with the panels, so a rebuild starts with none set; the
        // line-table handler restores them afterwards by device id.
        overrideMachineSGs = new boolean[devices];
        FontMetrics fontMetrics = getFontMetrics(G2Prefs.LABEL_FONT);
        // Compute widest desired column based on sample sizes.
        titleDescWidth = fontMetrics.stringWidth(TITLE_DESC_EXAMPLE) + 4; // +4 for breathing room
        // The alarm cell gets 6 pixels of slack instead of the description cell's 4.
        titleAlarmWidth = fontMetrics.stringWidth(TITLE_ALARM_EXAMPLE) + 6;
        Dimension descDim = new Dimension(titleDescWidth, fontMetrics.getHeight() + 2);
        Dimension alarmDim = new Dimension(titleAlarmWidth, fontMetrics.getHeight() + 2);
        // Gap between the layer ID field and the description.
        int spaceWidth = fontMetrics.stringWidth("  ");
        // Width of the "Layer ID:" text plus room for a three-digit id; the icon column is at
        // least this wide so it lines up across panels.
        int labelWidth = fontMetrics.stringWidth(getMsg("Layer ID:")) + 4 + fontMetrics.stringWidth("999");
        // Field sizes
        Dimension smallField = new Dimension(45, 21); // percent fields
        Dimension voltageField = new Dimension(80, 21); // slightly wider for voltage
        Dimension thruputField = new Dimension(110, 21); // wider thruput field
        Dimension sgField = new Dimension(70, 21); // specific gravity field width
        // Use three small field rows; the icon fills that vertical space.
        int iconSize = smallField.height * 3 + 6;
        // The icon is loaded once and reused by every panel and every later rebuild, so its size
        // comes from the first build: with 21 pixel rows that is 21 × 3 + 6 = 69 pixels.
        if (liwIcon == null) {
            liwIcon = loadLiwIcon(iconSize);
        }

        for (int i = 0; i < devices; i++) {
            devicePanels[i] = new JPanel(new BorderLayout(0, 0)); // minimal internal gaps
            // The mode is read from the device at the same index, so lineDevices must already hold
            // this line's devices when the panels are built.
            XCMode mode = lineDevices.get(i).getMode();
            if (mode == XCMode.YIELD_X || mode == XCMode.YIELD_T || mode == XCMode.YIELD_D) {
                // Thicker blue border for the yield modes
                devicePanels[i].setBorder(BorderFactory.createLineBorder(Color.BLUE, 3));
            } else {
                devicePanels[i].setBorder(BorderFactory.createLineBorder(Color.BLACK));
            }
            devicePanels[i].setBackground(BLUE); // fill entire main panel with blue

            // Create title bar
            layerTitleBars[i] = new JPanel(new BorderLayout(4, 0));
            layerTitleBars[i].setBackground(TITLE_BAR_BLUE);
            layerTitleBars[i].setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6)); // small padding
            layerTitleBars[i].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // The layer index is kept on the title bar as a client property.
            layerTitleBars[i].putClientProperty("layerIndex", i);

            // Title bar components
            JPanel titleBarLeft = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            titleBarLeft.setOpaque(false);
            layerIDLabels[i] = new JLabel(getMsg("Layer ID:"), SwingConstants.LEADING);
            layerIDLabels[i].setFont(G2Prefs.LABEL_FONT);
            layerIDLabels[i].setForeground(Color.WHITE);
            layerIDLabels[i].setOpaque(false);

            // Click handlers parse this field's text as a short to find the device, so it must
            // hold only the id number.
            layerIDFields[i] = new XCField("", 10);
            styleTitleBarField(layerIDFields[i]);

            descriptionLabel[i] = new XCField("", 10);
            styleTitleBarField(descriptionLabel[i]);

            // Fix the description width to the computed titleDescWidth
            descriptionLabel[i].setPreferredSize(descDim);
            descriptionLabel[i].setMinimumSize(descDim);
            descriptionLabel[i].setMaximumSize(descDim);

            titleBarLeft.add(layerIDLabels[i]);
            titleBarLeft.add(Box.createHorizontalStrut(4));
            titleBarLeft.add(layerIDFields[i]);
            titleBarLeft.add(Box.createHorizontalStrut(spaceWidth));
            titleBarLeft.add(descriptionLabel[i]);

            JPanel titleBarRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
            titleBarRight.setOpaque(false);

            layerAlarmLabels[i] = new JLabel(getMsg("No Alarm"), SwingConstants.TRAILING);
            layerAlarmLabels[i].setFont(G2Prefs.LABEL_FONT);
            layerAlarmLabels[i].setForeground(Color.WHITE);
            layerAlarmLabels[i].setOpaque(false);

            // Fix the alarm width to the computed titleAlarmWidth
            layerAlarmLabels[i].setPreferredSize(alarmDim);
            layerAlarmLabels[i].setMinimumSize(alarmDim);
            layerAlarmLabels[i].setMaximumSize(alarmDim);

            // Create bell icon (smaller size)
            layerIcons[i] = new JLabel(createAlarmBellIcon(false), SwingConstants.CENTER);
            layerIcons[i].setOpaque(false);

            titleBarRight.add(layerAlarmLabels[i]);
            titleBarRight.add(layerIcons[i]);

            layerTitleBars[i].add(titleBarLeft, BorderLayout.WEST);
            layerTitleBars[i].add(titleBarRight, BorderLayout.EAST);

            // Main content panel with minimal padding
            JPanel contentPanel = new JPanel(new BorderLayout(0, 0));
            contentPanel.setOpaque(false);
            contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));

            JLabel liwIconLabel = new JLabel(liwIcon, SwingConstants.CENTER);
            liwIconLabel.setOpaque(false);
            setFixedSize(liwIconLabel, new Dimension(iconSize, iconSize));
            JPanel iconPanel = new JPanel(new GridBagLayout());
            iconPanel.setOpaque(false);
            Dimension iconPanelSize = new Dimension(Math.max(labelWidth, iconSize), iconSize);
            iconPanel.setPreferredSize(iconPanelSize);
            iconPanel.setMinimumSize(iconPanelSize);
            iconPanel.setMaximumSize(iconPanelSize);
            iconPanel.add(liwIconLabel);

            // Data fields panel with compact layout
            JPanel dataPanel = new JPanel(new GridBagLayout());
            dataPanel.setOpaque(false);
            dataPanel.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 6));
            JLabel percentTargetLabel = createLabel(getMsg("Target") + " %", SwingConstants.TRAILING);
            layerPercentTargetFields[i] = new XCField("", 0);
            layerPercentTargetFields[i].setBackground(Color.GREEN);
            JLabel percentLabel = createLabel(getMsg("Layer %"), SwingConstants.TRAILING);
            layerPercentFields[i] = new XCField("", 0);
            layerPercentFields[i].setBackground(Color.WHITE);
            layerOffsetLabels[i] = createLabel(getMsg("MGF Offset"), SwingConstants.TRAILING);
            layerOffsetFields[i] = new XCField("", 0);
            layerOffsetFields[i].setBackground(Color.GREEN);
            layerVoltageLabels[i] = createLabel(getMsg("Voltage"), SwingConstants.TRAILING);
            layerVoltageFields[i] = new XCField("", 10);
            layerVoltageFields[i].setBackground(Color.GREEN);
            JLabel thruputLabel = createLabel(getMsg("Thruput"), SwingConstants.TRAILING);
            layerThruputFields[i] = new XCField("", 10);
            layerThruputFields[i].setBackground(Color.WHITE);
            layerSGLabels[i] = createLabel(getMsg("Specific Gravity"), SwingConstants.TRAILING);
            layerSGFields[i] = new XCField("", 0);
            layerSGFields[i].setBackground(Color.GREEN);

            gbc = new GridBagConstraints();
            gbc.insets = new Insets(1, 2, 1, 2);
            gbc.anchor = GridBagConstraints.EAST;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;

            // Row 1: Percent Target / Voltage
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            dataPanel.add(percentTargetLabel, gbc);

            gbc.gridx = 1;
            gbc.weightx = 0.0;
            gbc.fill = GridBagConstraints.NONE;
            setFixedSize(layerPercentTargetFields[i], smallField);
            dataPanel.add(layerPercentTargetFields[i], gbc);

            gbc.gridx = 2;
            gbc.insets = new Insets(1, 12, 1, 2);
            dataPanel.add(layerVoltageLabels[i], gbc);

            gbc.gridx = 3;
            gbc.insets = new Insets(1, 2, 1, 2);
            setFixedSize(layerVoltageFields[i], voltageField);
            dataPanel.add(layerVoltageFields[i], gbc);
            // Yield-T layers have no layer voltage, so the voltage label and field are hidden on
            // them.
            if (mode == XCMode.YIELD_T) {
                layerVoltageLabels[i].setVisible(false);
                layerVoltageFields[i].setVisible(false);
            }

            // Row 2: Layer % / Thruput
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(1, 2, 1, 2);
            dataPanel.add(percentLabel, gbc);

            gbc.gridx = 1;
            gbc.weightx = 0.0;
            gbc.fill = GridBagConstraints.NONE;
            setFixedSize(layerPercentFields[i], smallField);
            dataPanel.add(layerPercentFields[i], gbc);

            gbc.gridx = 2;
            gbc.insets = new Insets(1, 12, 1, 2);
            dataPanel.add(thruputLabel, gbc);

            gbc.gridx = 3;
            gbc.insets = new Insets(1, 2, 1, 2);
            setFixedSize(layerThruputFields[i], thruputField);
            dataPanel.add(layerThruputFields[i], gbc);

            // Row 3: MGF Offset / Specific Gravity, aligned with Layer % / Thruput.
            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            dataPanel.add(layerOffsetLabels[i], gbc);
            // The offset row is visible only while layer offsets are enabled; doSetupAction
            // toggles it later for every panel.
            layerOffsetLabels[i].setVisible(useLayerOffsets);

            gbc.gridx = 1;
            gbc.weightx = 0.0;
            gbc.fill = GridBagConstraints.NONE;
            setFixedSize(layerOffsetFields[i], smallField);
            dataPanel.add(layerOffsetFields[i], gbc);
            layerOffsetFields[i].setVisible(useLayerOffsets);

            gbc.gridx = 2;
            gbc.insets = new Insets(1, 12, 1, 2);
            dataPanel.add(layerSGLabels[i], gbc);

            gbc.gridx = 3;
            gbc.insets = new Insets(1, 2, 1, 2);
            setFixedSize(layerSGFields[i], sgField);
            dataPanel.add(layerSGFields[i], gbc);

            contentPanel.add(iconPanel, BorderLayout.WEST);
            contentPanel.add(dataPanel, BorderLayout.CENTER);

            devicePanels[i].add(layerTitleBars[i], BorderLayout.NORTH);
            devicePanels[i].add(contentPanel, BorderLayout.CENTER);

            // Route mouse events from the panel components to this screen
            layerTitleBars[i].addMouseListener(this);
            titleBarLeft.addMouseListener(this);
            titleBarRight.addMouseListener(this);
            layerIDLabels[i].addMouseListener(this);
            layerIDFields[i].addMouseListener(this);
            descriptionLabel[i].addMouseListener(this);
            layerAlarmLabels[i].addMouseListener(this);
            layerIcons[i].addMouseListener(this);
            layerPercentTargetFields[i].addMouseListener(this);
            layerVoltageFields[i].addMouseListener(this);
            layerThruputFields[i].addMouseListener(this);
            layerSGFields[i].addMouseListener(this);
            layerOffsetFields[i].addMouseListener(this);
        }

        // Arrange all blender panels vertically in one column; the drawing
        // canvas gets the column beside it and takes the extra width.
        panel4Blenders = new JPanel(new GridBagLayout());
        panel4Blenders.setOpaque(false);
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE; // keep natural device-panel height
        gbc.weightx = 0.0;
        gbc.weighty = 1.0;
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        for (int i = 0; i < devices; i++) {
            gbc.gridy = i;
            panel4Blenders.add(devicePanels[i], gbc);
        }

        GridBagConstraints gbcMain = new GridBagConstraints();
        gbcMain.anchor = GridBagConstraints.WEST;
        gbcMain.fill = GridBagConstraints.VERTICAL;
        gbcMain.gridx = 0;
        gbcMain.gridy = 0;
        gbcMain.gridwidth = 1;
        gbcMain.weightx = 0.0;
        gbcMain.weighty = 0.0;
        // The panel column spans every grid row so it sits beside the middle stack and the right
        // column, with the canvas in the next column taking all extra width.
        gbcMain.gridheight = GridBagConstraints.REMAINDER;
        this.getContentPane().add(panel4Blenders, gbcMain);
        canvas = new DNSCanvas(devicePanels, imageLabel);
        gbcMain.fill = GridBagConstraints.BOTH;
        gbcMain.gridx = 1;
        gbcMain.gridy = 0;
        gbcMain.gridwidth = 1;
        gbcMain.weightx = 1.0;
        gbcMain.weighty = 0.0;
        this.getContentPane().add(canvas, gbcMain);

    }

    /** Pins a component to an exact pixel size through all Swing size hints. */
    private static void setFixedSize(JComponent component, Dimension size) {
        component.setPreferredSize(size);
        component.setMinimumSize(size);
        component.setMaximumSize(size);
    }

    /**
     * Loads the LIW icon for the device panels, scaled to a square of the
     * given size (45 pixels if the size is not positive).
     */
    private ImageIcon loadLiwIcon(int size) {
        // Returns an empty icon when the resource is missing, the resource loaded as is when
        // ImageIO cannot decode it or throws, the decoded image when it already has the requested
        // size, and otherwise a bilinear-scaled ARGB copy of the requested square size.
        URL url = getClass().getResource(LIW_ICON);
        if (url == null) {
            // Missing icon resource: use an empty icon.
            return new ImageIcon();
        }
        try {
            BufferedImage image = ImageIO.read(url);
            if (image == null)
                return new ImageIcon(url); // still let Toolkit try
            // Example: a request for 69 scales the source to 69 by 69; a request of 0 or less uses
            // 45.
            int dimension = size > 0 ? size : LIW_ICON_NATIVE;
            if (image.getWidth() == dimension && image.getHeight() == dimension)
                return new ImageIcon(image);
            BufferedImage scaled = new BufferedImage(dimension, dimension, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = scaled.createGraphics();
            try {
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                graphics.drawImage(image, 0, 0, dimension, dimension, null);
            } finally {
                graphics.dispose();
            }
            return new ImageIcon(scaled);
        } catch (IOException exception) {
            return new ImageIcon(url);
        }
    }

    /**
     * Puts a description in a fixed-width title-bar cell, truncated with an
     * ellipsis when it is too wide; the full text goes to the tooltip.
     */
    private void setLayerDescription(int layerIndex, String description) {
        // Out-of-range indexes and cells that do not exist yet are ignored, so callers may pass
        // any index.
        if (descriptionLabel == null || layerIndex < 0 || layerIndex >= descriptionLabel.length
                || descriptionLabel[layerIndex] == null)
            return;
        String text = description == null ? "" : description;
        // An empty description clears the tooltip instead of showing an empty one.
        descriptionLabel[layerIndex].setToolTipText(text.isEmpty() ? null : text);
        FontMetrics metrics = descriptionLabel[layerIndex].getFontMetrics(descriptionLabel[layerIndex].getFont());
        // Falls back to measuring the sample text when the cells have not been sized yet.
        int width = titleDescWidth > 0 ? titleDescWidth : metrics.stringWidth(TITLE_DESC_EXAMPLE) + 4;
        if (metrics.stringWidth(text) <= width) {
            descriptionLabel[layerIndex].setText(text);
            return;
        }
        // Keep the beginning of the name and make truncation visible.
        String suffix = "...";
        int ellipsis = metrics.stringWidth(suffix);
        int low = 0;
        int high = text.length();
        // Binary search for the longest prefix that still fits with the ellipsis: low is always a
        // length that fits and high an upper bound, and the midpoint rounds up so each step
        // shrinks the range. Example: if the width allows 12 characters plus the dots, the cell
        // shows the first 12 characters followed by "...", and the tooltip keeps the full text.
        while (low < high) {
            int mid = (low + high + 1) / 2;
            if (metrics.stringWidth(text.substring(0, mid)) + ellipsis <= width)
                low = mid;
            else
                high = mid - 1;
        }
        descriptionLabel[layerIndex].setText(text.substring(0, low) + suffix);
    }

    /** Uses borderless fields as clickable text in the fixed title-bar cells. */
    private void styleTitleBarField(XCField field) {
        // The field is not opaque, so the title bar's own color shows through even though a
        // background color is also set for it.
        field.setOpaque(false);
        field.setBorder(null);
        field.setForeground(Color.WHITE);
        field.setBackground(TITLE_BAR_BLUE);
        field.setFont(G2Prefs.LABEL_FONT);
        field.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /** Recolors a layer's title bar together with its layer ID and description fields. */
    void setLayerTitleBarColor(int layerIndex, Color background) {
        // Invalid indexes, missing bars and a null color are ignored. The layer id and description
        // fields are recolored with the bar so they stay in step.
        if (layerIndex < 0 || layerTitleBars == null || layerIndex >= layerTitleBars.length ||
                layerTitleBars[layerIndex] == null || background == null)
            return;
        layerTitleBars[layerIndex].setBackground(background);
        if (layerIDFields[layerIndex] != null)
            layerIDFields[layerIndex].setBackground(background);
        if (descriptionLabel[layerIndex] != null)
            descriptionLabel[layerIndex].setBackground(background);
        layerTitleBars[layerIndex].repaint();
    }

    /**
     * Draws a new image on every call: a navy fill with a black border, a bell in red when alarmed
     * and white otherwise, and two short arcs on either side only when alarmed.
     */
    private ImageIcon createAlarmBellIcon(boolean hasAlarm) {
        // Smaller icon size
        BufferedImage img = new BufferedImage(TITLE_ALARM_ICON_W, TITLE_ALARM_ICON_H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Background (blue to match title bar)
            g.setColor(TITLE_BAR_BLUE);
            g.fillRect(0, 0, TITLE_ALARM_ICON_W, TITLE_ALARM_ICON_H);

            // Border
            g.setColor(Color.BLACK);
            // The border is drawn one pixel inside the image size so its right and bottom edges
            // stay visible.
            g.drawRect(0, 0, 19, 15);

            // Bell (smaller)
            g.setColor(hasAlarm ? Color.RED : Color.WHITE);
            // Bell top
            g.fillOval(Math.round(8.5F), 2, 3, 3);
            // Bell body
            GeneralPath bell = new GeneralPath();
            bell.moveTo(7.5F, 4.5F);
            bell.curveTo(4.5F, 6.5F, 3.5F, 9.5F, 3, 11.5F);
            bell.lineTo(17, 11.5F);
            bell.curveTo(16.5F, 9.5F, 15.5F, 6.5F, 12.5F, 4.5F);
            bell.closePath();
            g.fill(bell);
            // Base
            g.fillRoundRect(Math.round(2.5F), 11, 15, 2, 2, 2);
            // Clapper
            g.fillOval(Math.round(8.5F), 12, 3, 3);

            // Sound waves if alarm
            if (hasAlarm) {
                g.setStroke(new BasicStroke(1.2F));
                g.draw(new Arc2D.Float(0.5F, 3.5F, 5, 7, 100, 80, Arc2D.OPEN));
                g.draw(new Arc2D.Float(14.5F, 3.5F, 5, 7, 0, 80, Arc2D.OPEN));
            }
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

	/**
	 * Color 1 gives green and 2 yellow; any other value gives gray. initMachine and
	 * doBlenderUpdate set 1 for a steady device and 2 for one that is not.
	 */
	private Color getLayerColor(LineDevice lineDevice) {
		switch (lineDevice.getColor()) {
		case 1:
			return Color.GREEN;
		case 2:
			return Color.YELLOW;
		}
		return Color.GRAY;
	}

	/**
	 * True when every device that is not disabled is in XC state 1. Disabled devices are ignored,
	 * and a line with no devices counts as locked.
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
		// Disabled devices never count, even when their stored state is 1.
		for (LineDevice ld : lineDevices) {
			if (ld.getState() != DeviceState.DISABLED) {
				if (ld.getXCState() == 1)
					return true;
			}
		}
		return false;
	}

	/**
	 * Counts devices in any yield mode and in extrusion. More than one yield device gives
	 * MULTIPLICITY, exactly one gives that device's yield mode, none with at least one extrusion
	 * device gives EXTRUSION, and otherwise OFF. Example: YIELD_D, EXTRUSION, EXTRUSION give
	 * YIELD_D. It is computed afresh from the device modes on every call.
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
	 * Returns the id of the first yield-mode device, or 0 when there is none. Callers that address
	 * the master, such as the voltage and yield senders, pass this value straight to the server.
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

	/**
	 * Looks up the master id among the devices and returns null when no device has it.
	 */
	private LineDevice getMasterDevice() {
		short masterId = getMasterDeviceId();
		for (LineDevice ld : lineDevices) {
			if (ld.getId() == masterId) {
				return ld;
			}
		}
		return null;
	}

	/**
	 * Runs when the message box closes: hides the glass pane and the modal pane, removes the box
	 * and drops it, so the next showMessageBox starts from a clear pane.
	 */
	@Override
	public void messageBoxExit() {
		getGlassPane().setVisible(false);
		modalPane.remove(mbx);
		modalPane.setVisible(false);
		mbx.removeMessageBoxListener(this);
		mbx = null;
	}

	/**
	 * Replies are not used; every box on this screen has a single button.
	 */
	@Override
	public void answer(int reply) {
	}

	/**
	 * For each value, a locked device is first stopped with a zero throughput, then its XCV
	 * voltage is sent under the same event id. The first refused voltage shows a message and stops
	 * the rest. The monitor row shows the value over 100, so 250 is logged as 2.5; a remote error
	 * is only printed.
	 */
	private void sendVoltages(List<DownloadValue> values) {
		try {
			for (DownloadValue dv : values) {
				String eventId = getEventId();
				// if the machine is in throughput, stop it.
				for (LineDevice ld : lineDevices) {
					// An id that is not on the line skips the throughput stop but still gets the
					// voltage request.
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

	/**
	 * The voltage is in hundredths of a volt, so 1000 (10.00 V) and above are rejected with a
	 * message before anything is sent; the monitor row shows volts.
	 */
	private void sendTCVVoltage(int volts) {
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
			logEvent(eventId, 5, TCV_GIF,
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
		// The yield in grams per metre is SG × width in mm × gauge in microns / 1000. Example: SG
		// 0.92, width 1000 mm and gauge 50 microns give 46 g/m, which becomes about 14.02 g/ft
		// after dividing by 3.28084 when wtUnit is 0 or 2.
		double specGravity = 0.0, width = 0.0, gaugeMicrons = 0.0, newYieldGrPerM = 0.0;

		// which field was changed determines which values are used
		// for other fields to calculate the new yield
		// (5: specific gravity, 6: gauge width, 7: target gauge):
		switch (whichField) {
		// A selector other than these three leaves all inputs at zero, which gives a zero yield.
		case LINE_SG:
			specGravity = fieldText;
			width = gaugeWidth;
			gaugeMicrons = targetGauge;
			break;
		case WIDTH:
			specGravity = lineSGValue;
			width = fieldText;
			gaugeMicrons = targetGauge;
			break;
		case GAUGE:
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
				newYieldGrPerM = newYieldGrPerM / M_TO_FT;
			}

			// Preview mode writes the new yield to the target field and sends it to the master in
			// tenths, rounded, with an empty event id. It skips the zero and lock checks below and
			// logs nothing.
			if (previewOnly) {
				lineTargetYieldField.setText(nf2.format(newYieldGrPerM));
				connection.server.setTargetYield(connection.clientId,
						getMasterDeviceId(), Math
								.round(newYieldGrPerM * 10.0), "");
				return;
			}

			// A yield of zero or less, or a line with any unlocked device, is dropped without a
			// message.
			if (Double.compare(newYieldGrPerM, 0.0) <= 0) {
				return;
			}

			if (!allDevicesLocked())
				return;

			// The server takes the yield in tenths: 14.02 becomes 140.2, sent as is for Yield-D
			// and rounded to 140 for Yield-X and Yield-T.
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
			// In any other line mode success stays false, so the error box is shown.
			if (!success) {
				showMessageBox(getMsg("Error"),
						getMsg("Failed to send new yield"), getMsg("OK"));
			} else {
				logEvent(id, 4, YIELD_GIF,
						nf2.format(newYieldGrPerM), getMasterDeviceId());
			}
		} catch (RemoteException e) {
			System.err.println("(DNSScreen:setYield):");
			e.printStackTrace();
		}
	}

	/**
	 * Turns a typed gauge into microns. For wtUnit 0 or 2 the input is in mils, so 2.0 becomes
	 * 50.8; otherwise it is already in microns.
	 */
	private float calcTargetGauge(float gauge) {
		// mils to microns for wtUnit 0 or 2
		float targetGauge = gauge;
		if (wtUnit == 0 || wtUnit == 2) {
			targetGauge = gauge * 25.4F;
		}
		return targetGauge;
	}

	/**
	 * Keeps microns and shows one decimal: 50.8 appears as 2.0 mil for wtUnit 0 or 2 and as 50.8
	 * microns otherwise.
	 */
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

	/**
	 * Turns a typed width into millimetres; for wtUnit 0 or 2 the input is inches, so 40 becomes
	 * 1016. Both gauge width and sheet width use it.
	 */
	private float calcTargetWidth(float gaugeWidth) {
		// inches to mm for wtUnit 0 or 2
		float targetWidth = gaugeWidth;
		if (wtUnit == 0 || wtUnit == 2) {
			targetWidth = gaugeWidth * 25.4F;
		}
		return targetWidth;
	}

	/**
	 * Example: 1016 mm shows as 40.00 in for wtUnit 0 or 2 and as 1,016 mm otherwise, since metric
	 * widths get no decimals.
	 */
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

	/**
	 * Example: 5 g/ft² becomes about 53.82 g/m² when wtUnit is 0 or 2; other units pass through
	 * unchanged.
	 */
	private float calcSheetWeight(float weight) {
		// for wtUnit 0 or 2 the value is in grams/sq ft and is
		// converted to grams/sq m
		float w = weight;
		if (wtUnit == 0 || wtUnit == 2) {
			w = weight * 10.76391F;
		}
		return w;
	}

	/**
	 * Example: a stored 53.82 g/m² shows as 5.0 for wtUnit 0 or 2; the units text is grams per
	 * lengthUnit squared.
	 */
	private void setSheetWeight(float newYInG_per_SqM) {
		// newY is in g/sq. meter; shown in g/sq. ft for wtUnit 0 or 2
		double newY = newYInG_per_SqM;
		this.sheetWeight = (float) newY;
		if (wtUnit == 0 || wtUnit == 2) {
			newY = newY / 10.7639111056;
		}
		sheetWeightField.setText(nf1.format(newY));
		sheetWeightUnits.setText("<html>" + getMsg("grs") + "/" + lengthUnit
				+ "<sup>2</sup></html>");

	}

	/**
	 * With no keypad open this only hides the modal pane.
	 */
	private void disposeKeypad() {
		if (keypad != null) {
			keypad.setVisible(false);
			keypad.removeListener(this);
			modalPane.remove(keypad);
			keypad = null;
		}
		modalPane.setVisible(false);
	}

	@Override
	public void keyExitButton_Clicked() {
		disposeKeypad();
	}

	@Override
	public void keyOKButton_Clicked(IXCField src, double value) {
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
			// On Yield-T lines the value goes out as the TCV parameter; on other lines as a
			// downstream voltage to the master.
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
		// The line SG is only stored and shown here, not sent to the server, and it is marked
		// overridden so blender updates stop recomputing it.
		if (src == lineSGField) {
			lineSGValue = value;
			overrideLineSG = true;
			lineSGField.setText(nf3.format(lineSGValue));
		}
		updateDSFields();
	}

	/**
	 * One decimal, so 25.46 shows as 25.5.
	 */
	private void showLayerPercent(int i, double value) {
		layerPercentFields[i].setText(nf1.format(value));
	}

	/**
	 * Converts the typed value to microns, stores and shows it, then sends the microns to the
	 * server; a remote error is printed and the local value stays.
	 */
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

	/**
	 * Converts to millimetres, stores and shows it, then sends it as the line gauge width; a
	 * remote error is printed and the local value stays.
	 */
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

	/**
	 * Same as applyGaugeWidth but for the sheet width.
	 */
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

	/**
	 * Converts to grams per square metre, stores and shows it, then sends it as the line sheet
	 * weight; a remote error is printed.
	 */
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

	/**
	 * Applies a typed layer SG. It stores the value on the device, marks it overridden when
	 * positive, recomputes the line SG and the total volume, sends the SG in thousandths, and,
	 * when the line is locked and every enabled layer has a share and an SG, resends this layer's
	 * throughput through calcSpecGrPerBlender. It ends by refreshing every layer percent and
	 * previewing the new yield.
	 */
	private void setSpecificGravity(String line, XCField src, double value) {
		int i = Arrays.asList(layerSGFields).indexOf(src);
		if (i < 0)
			return;
		lineDevices.get(i).setSG(value);
		overrideMachineSGs[i] = value > 0;
		percentYieldTag[i].setSpecificGravity(value);
		boolean thruputIsZero = false;
		boolean sgIsZero = false;
		double[] percents = new double[lineDevices.size()];
		double[] specificGravities = new double[lineDevices.size()];
		int n = 0;
		double totalThruput = 0.0;
		double newLineSG = 0.0;
		for (LineDevice ld : lineDevices) {
			// Shares come from the device target percent in tenths when set, otherwise from the
			// shown layer percent. Disabled devices keep zeros, and n stays equal to the device
			// index because it advances for every device.
			if (ld.getState() != DeviceState.DISABLED) {
				specificGravities[n] = ld.getSG();
				if (ld.getTargetPercent() <= 0) {
					percents[n] = parseNumber(layerPercentFields[n].getText())
							/ 100.0;
				} else {
					percents[n] = ld.getTargetPercent() / 1000.0;
				}
				if (specificGravities[n] != 0) {
					totalThruput += ld.getThruput() / specificGravities[n];
					// Example: shares 0.6 and 0.4 with SGs 0.92 and 1.20 give a line SG of 0.552 +
					// 0.48 = 1.032.
					newLineSG += percents[n] * specificGravities[n];
				}
				// Any zero SG or zero share among enabled devices blocks the throughput resend,
				// and a zero SG also leaves the line SG as it was.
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
			// The server takes SG in thousandths, rounded: 2.01 becomes 2010.
			connection.server.setLayerSG(line, lineDevices.get(i).getId(),
					(int) Math.round(value * 1000));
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
		// totalThruput here is a sum of throughput over SG, a volume, which each yield tag uses to
		// work out its layer's volume share.
		for (int j = 0; j < lineDevices.size(); j++) {
			percentYieldTag[j].setTotalVolume(totalThruput);
			showLayerPercent(j, percentYieldTag[j].getDisplayValue());
		}
		if (!sgIsZero) {
			lineSGValue = newLineSG;
			lineSGField.setText(nf3.format(lineSGValue));
			updateYield(lineSGValue, LINE_SG, true);
		}
	}

	/**
	 * Values of 10 V or more are rejected. The value goes to the master as the TCV parameter; on
	 * success the monitor gets a row with the value in volts, and a remote error shows the same
	 * message as a refusal.
	 */
	private boolean setTCV(double value) {
		if (value >= 10.0) {
			showMessageBox(getMsg("Error"),
					getMsg("Invalid voltage value"), getMsg("OK"));
			return false;
		}
		// Rounded to hundredths: 2.55 becomes 255. It is stored before sending, so it stays
		// even when the send fails.
		lineVoltage = (int) Math.round(value * 100.0);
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
			showMessageBox(getMsg("Error"),
					getMsg("Failed to set voltage"), getMsg("OK"));
			return false;
		}
		return true;
	}

	/**
	 * Same range check and storage as setTCV, but sent as a downstream voltage to the master and
	 * logged with the TCV icon.
	 */
	private boolean setVoltage(double value) {
		if (value >= 10.0) {
			showMessageBox(getMsg("Error"),
					getMsg("Invalid voltage value"), getMsg("OK"));
			return false;
		}
		lineVoltage = (int) Math.round(value * 100.0);
		try {
			String id = getEventId();
			if (!connection.server.setDownStreamVoltage(connection.clientId,
					getMasterDeviceId(), lineVoltage, id)) {
				showMessageBox(getMsg("Error"),
						getMsg("Failed to set voltage"), getMsg("OK"));
				return false;
			}
			logEvent(id, 5, TCV_GIF, String.valueOf(value), getMasterDeviceId());
		} catch (RemoteException e) {
			showMessageBox(getMsg("Error"),
					getMsg("Failed to set voltage"), getMsg("OK"));
			return false;
		}
		return true;
	}

	/**
	 * Asks for confirmation showing the old and new yield, rounds the value to two decimals
	 * half-up, and sends it as the line target yield on Yield-D, Yield-X or Yield-T lines when
	 * gauge control is off or the third line rule is 1. With an MGF_PLUS master on a locked line
	 * it also writes the extended yield on the shadow blender.
	 */
	private boolean setLineYield(String line, double value) {
		double oldTargetYield = parseNumber(lineTargetYieldField.getText());
		int choice = JOptionPane.showConfirmDialog(getDesktopPane()
				.getTopLevelAncestor(), String.format(getMsg("Change target Yield from %s %s/%s to %s %s/%s?"), nf2
				.format(oldTargetYield), getMsg("grs"), lengthUnit, nf2.format(value),
				getMsg("grs"), lengthUnit),
				getMsg("Attention"), JOptionPane.YES_NO_OPTION);
		if (choice != JOptionPane.YES_OPTION) {
			return false;
		}
		BigDecimal bigDecimal = BigDecimal.valueOf(value).setScale(2,
				RoundingMode.HALF_UP);

		// When the rounded value ends in 0, 0.001 is added: 14.50 is sent as 14.501, while 14.55
		// is sent as is. With a scale of 2 the text ends in the hundredths digit.
		String tmp = bigDecimal.toString();
		String lastChar = tmp.substring(tmp.length() - 1);
		double newValue = bigDecimal.doubleValue();
		if (lastChar.equals("0"))
			newValue += 0.001;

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
							// On Yield-D lines an MGF_PLUS master gets the target yield sent a
							// second time before the shadow blender is updated.
							if (shadow.getDeviceType().equals(
									DeviceType.MGF_PLUS)) {
								connection.server.setTargetYield(
										connection.clientId, line, newValue, id);
								shadow.setYieldExtended(newValue);
							}
						}
						// The field shows the typed value with two decimals, not the adjusted
						// value that was sent.
						String value_s = nf2.format(value);
						lineTargetYieldField.setText(value_s);
						// The event is logged only while every device is locked, even when the
						// yield was accepted.
						if (allDevicesLocked())
							logEvent(id, 4, YIELD_GIF, value_s, getMasterDeviceId());
						return true;
					} else {
						showMessageBox(getMsg("Error"),
								getMsg("Failed to send new yield"), getMsg("OK"));
						return false;
					}
				} catch (RemoteException e) {
					showMessageBox(getMsg("Error"),
							getMsg("Failed to send new yield"), getMsg("OK"));
					return false;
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
								shadow.setYieldExtended(newValue);
							}
						}
						String value_s = nf2.format(value);
						lineTargetYieldField.setText(value_s);
						if (allDevicesLocked())
							logEvent(id, 4, YIELD_GIF, value_s, getMasterDeviceId());
						return true;
					} else {
						showMessageBox(getMsg("Error"),
								getMsg("Failed to send new yield"), getMsg("OK"));
						return false;
					}
				} catch (RemoteException e) {
					showMessageBox(getMsg("Error"),
							getMsg("Failed to send new yield"), getMsg("OK"));
					return false;
				}
			}
		}
		// Also reached when the line is in no yield mode, so the caller still refreshes the
		// fields.
		return true;
	}

	/** Set new target line speed.
	 *  @param lineName - name of the line
	 *  @param speed - new target line speed */
	private boolean setLineSpeed(String lineName, double speed)

	{
		// Asks for confirmation, then requires a master device. Without gauge control the speed is
		// sent per second, speed / 60, as the target line speed. With gauge control the layer
		// throughputs are first rescaled from the current yield and the new speed, and the master
		// gets a downstream rate of speed × CPL / 60, cut to a whole number: 30 per minute with a
		// CPL of 200 gives 100.
		double currentSpeed = parseNumber(lineTargetSpeedField.getText());
		int result = JOptionPane.showConfirmDialog(getDesktopPane().getTopLevelAncestor(), String.format(getMsg("Change target Line speed from %s %s/%s to %s %s/%s?"), nf1.format(currentSpeed), lengthUnit, getMsg("min"), nf1.format(speed), lengthUnit, getMsg("min")), getMsg("Attention"), JOptionPane.YES_NO_OPTION);
		if (result != JOptionPane.YES_OPTION)
		{
			return false;
		}

		LineDevice masterDevice = getMasterDevice();
		if (masterDevice == null)
			return false;

		if (!gaugeControl)
		{

			try
			{
				// Example: 45.0 per minute is sent as 0.75.
				double value = speed / 60.0;

				String eventId = getEventId();
				if (connection.server.setTargetLineSpeed(connection.clientId, lineName, value, eventId))
				{
					logEvent(eventId, 4, LINE_SPEED_GIF, nf2.format(speed), masterDevice.getId());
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
				showMessageBox(getMsg("Error"), getMsg("Failed to send new line speed."), getMsg("OK"));
				return false;
			}
		}

		// Adjust throughputs on layers through the blenders on the DS supply line.
		adjustTP(lineYieldField.getDisplayValue() * speed * 60 * 10);

		// Send the new downstream rate
		try
		{
			// The target speed field is not rewritten on this path; the next line event refreshes
			// it.
			int downStreamRate = (int) (speed * masterDevice.getCPL() / 60.0);
			String eventId = getEventId();
			if (connection.server.setDownStreamRate(connection.clientId, masterDevice.getId(), downStreamRate, eventId))
			{

				logEvent(eventId, 4, LINE_SPEED_GIF, nf2.format(speed), masterDevice.getId());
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
			showMessageBox(getMsg("Error"), getMsg("Failed to send new line speed."), getMsg("OK"));
			return false;
		}
	}

	/** Set new total line throughput.
	 *  @param lineName - name of the line
	 *  @param target - new target line throughput */
	private boolean setTotalThroughput(String lineName, double target)

	{
		// The confirmation shows the current total in display units, and the typed target is
		// divided by the multiplier back to raw units before anything is sent. Example with
		// pounds: a target of 100 lbs/hr becomes about 453592 raw.
		double currentTp = lineThruputField.getDisplayValue().doubleValue();

		int result = JOptionPane.showConfirmDialog(getDesktopPane().getTopLevelAncestor(), String.format(getMsg("Change Total Throughput from %s %s/%s to %s %s/%s?"), nf0.format(currentTp * multiplier), weightUnit, getMsg("hr"), nf0.format(target), weightUnit, getMsg("hr")), getMsg("Attention"), JOptionPane.YES_NO_OPTION);

		if (result != JOptionPane.YES_OPTION)
			return false;

		// Convert the target to raw units
		double rawTarget = target / multiplier;

		// Under gauge control the target sets a new line speed of rawTarget / 10 / 60 / yield,
		// with the yield taken from the target field or, when that is 0, from the actual yield.
		// Layer throughputs are rescaled to the target, and the master gets a downstream rate from
		// that speed and its CPL.
		if (gaugeControl)
		{
			LineDevice masterDevice = getMasterDevice();
			if (masterDevice == null)
				return false;

			// Get target yield setting from line yield field. **
			double yield = parseNumber(lineTargetYieldField.getText());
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
				int downStreamRate = (int) (layerSpeed / 60.0 * masterDevice.getCPL());
				String eventId = getEventId();
				if (connection.server.setDownStreamRate(connection.clientId, masterDevice.getId(), downStreamRate, eventId))
				{
					logEvent(eventId, 4, LINE_SPEED_GIF, nf2.format(layerSpeed), masterDevice.getId());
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
				showMessageBox(getMsg("Error"), getMsg("Failed to send new line speed."), getMsg("OK"));
				return false;
			}
		}

		// Get current line mode
		XCMode mode = getLineMode();
		// Without gauge control, Yield-D sends the raw target as the line throughput. Extrusion
		// splits it over every device: by target percent when set, otherwise by each device's
		// current share of the total. Other modes send nothing and still return true.
		switch (mode)
		{
			case YIELD_D:
				// Send new line throughput
				try
				{
					String eventId = getEventId();
					if (connection.server.setTargetThruput(connection.clientId, lineName, rawTarget, eventId))
						logEvent(eventId, 3, THRUPUT_GIF, String.valueOf(target), getMasterDeviceId());
					else
					{
						showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
						return false;
					}
				}
				catch (RemoteException e)
				{
					showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
					return false;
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
						// Example: a target percent of 300 and a raw target of 10000 give 3000;
						// without a target, a device at 2000 of a 5000 total gives 4000.
						layerThruput = (targetPercent / 1000.0) * rawTarget;
					}
					else
					{
						layerThruput = (layer.getThruput() / currentTp) * rawTarget;
					}

					try
					{
						String eventId = getEventId();
						if (sendThroughput(layer, (long) layerThruput, eventId))
						{
							logEvent(eventId, 3, THRUPUT_GIF, nf2.format(layerThruput * multiplier), layer.getId());
						}
						else
						{
							// The first failure stops the remaining devices; those handled before
							// it keep their new values.
							err = true;
							break;
						}
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
						err = true;
						break;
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
		// Unlocked layers count as done. For a locked layer it sends the line unlock, whose answer
		// is not checked, then restores the stored voltage; only a refused voltage or a remote
		// error returns false.
		if (layer.getXCState() != 1)
			return true;

		try
		{
			short layerId = layer.getId();

			// Unlock throughput
			String eventId = getEventId();
			String lineName = getSelectedLineName();
			connection.server.lineUnlockDevice(connection.clientId, lineName, layerId, eventId);

			// Set previous voltage
			boolean success = connection.server.sendParameter(connection.clientId, layerId, "XCV", layer.getVoltage(), eventId);
			if (!success)
				return false;

			eventMonitor.addRow(new KeyCell(new ResponseKey(eventId, 6)), new JLabel(new ImageIcon(this.getClass().getResource(YIELD_GIF))), new JLabel(new ImageIcon(this.getClass().getResource(UNLOCK))), new JLabel(Integer.toString(layerId)), new StatusCell());

			return true;
		}
		catch (RemoteException e)
		{
			return false;
		}
	}

	/** Unlocks all online layers of the line. */

	private void unlockLine() {
		// Unlocks each online layer and shows one message if any failed; offline and disabled
		// layers are skipped.
		boolean err = false;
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
		// A layer already locked counts as success; otherwise a line lock is requested and logged
		// when accepted, and a refusal or remote error returns false.
		if (layer.getXCState() == 1) return true;
		try {
		String eventId = getEventId();
		String lineName = getSelectedLineName();
		if (connection.server.lineLockDevice(connection.clientId, lineName, layer.getId(), eventId)) {
            eventMonitor.addRow ( new KeyCell ( new ResponseKey ( eventId, 3 ) ),
                                  new JLabel ( new ImageIcon ( this.getClass().getResource ( THRUPUT_GIF ) ) ), new JLabel ( new ImageIcon ( this.getClass().getResource ( LOCK ) ) ),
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
		// Locks every online layer; any failure shows a message and returns before the yield sync.
		// With a master present, it compares the line's target yield, rounded to two decimals,
		// with the master blender's yield, the extended one for MGF_PLUS, and when they differ on
		// a fully locked line it sends the blender's yield as the line target. Remote errors reach
		// actionPerformed.
		boolean err = false;

		for (LineDevice layer : lineDevices) {
			if (layer.getState() == DeviceState.ON_LINE &&
                    !lockDevice(layer)) {
				err = true;
			}
		}

		if (err) {
			showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
            return;
		}

		LineDevice masterDevice = getMasterDevice();
		// Without a master there is no yield to sync.
		if (masterDevice == null)
			return;
		String lineName = getSelectedLineName();
		double lineYieldRaw = connection.server.getTargetYield(lineName);
		ShadowBlender blender = connection.server.getShadowBlender(connection.clientId, masterDevice.getId());
		double oldTargetYield = 0.0;
		if (blender.getDeviceType().equals(DeviceType.MGF_PLUS))
		{
			oldTargetYield = blender.getYieldExtended();
		}
		else
		{
			oldTargetYield = blender.getYield();
		}

		// Example: a line target yield of 14.504 becomes 14.5 before the comparison.
		double targetYield = Math.round(lineYieldRaw * 100d) / 100.0;

		if (oldTargetYield != targetYield)
		{
			if (allDevicesLocked())
			{

                String eventId = getEventId();
				// A NaN on either side or an infinite blender yield is not sent.
				if (!Double.isNaN(targetYield) && !Double.isNaN(oldTargetYield) && !Double.isInfinite(oldTargetYield))
				{
	                eventId = getEventId();
	                connection.server.setTargetYield(connection.clientId, lineName, oldTargetYield, eventId);
				}
			}

		}

	}

	/** Updates alarm status bell and alarm description text. */
	private void updateAlarm(LineDevice device, int i)
	{

		// Gets the long and short alarm texts for the device's alarm code. The device counts as
		// alarmed whenever the short text differs from the no-alarm text; the bell is redrawn red
		// or white, the short text goes in the title bar in the same color, and the long text
		// becomes the tooltip of both.
		JLabel bellLabel = layerIcons[i];
		JLabel textLabel = layerAlarmLabels[i];

		int alarm = device.getAlarmCode();
		String okAlarm = getMsg("No Alarm");
		String alarmStatus = BlenderAlarmStatusText.format(device.getId(), alarm, okAlarm);
		String shortAlarm = BlenderAlarmStatusText.formatShort(alarm, okAlarm);
		boolean isAlarmed = !okAlarm.equals(shortAlarm);
		bellLabel.setIcon(createAlarmBellIcon(isAlarmed));
		bellLabel.setOpaque(false);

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
		// Fills each layer panel from its device and creates its two percentage tags; it relies on
		// createDevicePanels and resetDSFields having run, since it uses the panels and the total
		// throughput field. Under gauge control it then gives every yield tag the line's total
		// volume, and finally shows each layer's percent from the tag that matches the control
		// mode.
		imageLabel.setVisible(true);
		for (int i = 0; i < lineDevices.size(); i++)
		{
			LineDevice device = lineDevices.get(i);

			// The percentage tag listens to the line throughput field
			percentTag[i] = new PercentageTag(device);
			// The tag starts from the current total and then follows changes through the listener
			// added next.
			percentTag[i].setLineThruput(lineThruputField.getDisplayValue());
			lineThruputField.addTotalThruputListener(percentTag[i]);

			percentYieldTag[i] = new PercentYieldTag(device);

			// Get description
			String desc;
			if (device.getDescription() == null) desc = "";
			else desc = device.getDescription().trim();
			if (desc.length() == 0)
            {
				// An empty description goes through Util.pad with a length of 10 before it is
				// shown.
				desc = Util.pad(desc, 10);
			}

			setLayerDescription(i, desc);
			layerIDFields[i].setText(String.valueOf(device.getId()));

			// Get thruput
			long thruput = device.getThruput();
			// Throughput is shown in display units per hour with one decimal and the raw value in
			// the tooltip. Example with pounds: 453592 raw shows as 100.0 lbs/hr.
			String s = String.format(" %.1f %s/%s", thruput * multiplier, weightUnit, getMsg("hr"));
			layerThruputFields[i].setText(s);
			layerThruputFields[i].setToolTipText("Raw: "+thruput);

			// Voltage is stored in hundredths of a volt: 255 shows as 2.55 V.
			s = String.format(" %.2f V", device.getVoltage() / 100.0f);
			layerVoltageFields[i].setText(s);

			layerOffsetFields[i].setText(nf2.format(device.getLayerOffset() / 100.0f));

			// Highlight the field that controls the layer
			XCMode mode = getLineMode();
			// A locked device highlights its throughput, except on Yield-X and Yield-T lines; an
			// unlocked one highlights its layer voltage, or the line voltage on Yield-T lines.
			// Offline devices, state 2, keep the grey set by setLayerPanelOffline.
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
				// Material SG: the volume sums, over named materials, share × batch weight /
				// material SG / 10, with material SG in thousandths and 1.0 when missing; the SG
				// is batch weight / volume / 10, so batch weight and the tens cancel to 1 /
				// Σ(share / SG). If the shares are fractions such as 0.5 and 0.5 with SGs 0.9 and
				// 1.1, that is about 0.99. Each layer overwrites lineSGValue, so it ends with the
				// last layer's value.
				double[] curPer = device.getComponentPercents();
				int batchWeight = device.getBatchWeight();
				double volume = 0.0;
				for (int i1 = 0; i1 < 12; i1++)
				{
					if (device.getMatName(i1).trim().length() != 0)
					{
						// Materials without a specific gravity count as 1.0
						double materialSG = 1.0;
						if (device.getMatSG(i1) != 0)
						{
							materialSG = device.getMatSG(i1) / 1000.0;
						}
						volume += curPer[i1] * batchWeight / materialSG / 10.0;
					}
				}

				double layerSG = batchWeight / volume / 10.0;

				lineSGValue = layerSG;

				lineSGField.setText(nf3.format(layerSG));
				layerSGFields[i].setText(nf3.format(layerSG));
			}
			else
			{
				layerSGFields[i].setText(nf3.format(device.getSG()));
			}

		}

		// Total volume sums throughput over SG for devices with a non-zero SG, using the
		// material-based SG when autoCalcSG is set.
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
				// The percentage tag holds tenths of a percent, cut to a whole tenth before
				// dividing: 255 shows as 25.5.
				value = percentTag[i].getDisplayValue().longValue() / 10.0;
			}
			else
			{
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
		// If the SG reads fail, the layer SG stays 0 and the material SGs are not copied.
		try
		{
			// Get layer's actual specific gravity
			String lineName = getSelectedLineName();
			// The server keeps the layer SG in thousandths, so 920 becomes 0.920.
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
				// Material SGs are copied only for slots that are switched on and have a name.
				device.setMatSG(i, actualSGs[i]);
			}
		}
		// FUL and XOF are read for every device, online or not; a RemoteException here reaches the
		// caller.
		device.setBatchWeight(connection.server.getParameter(device.getId(), "FUL"));
		// Add XOF support to machine so we know if we can send XOF setings
		device.setXOFSupport(connection.server.hasParameter(device.getId(), "XOF"));

		// For an online layer, read its settings and throughput state.
		if (device.getState() == DeviceState.ON_LINE)
		{
			short deviceID = device.getId();
			// For an online device the live settings replace the material types and settings just
			// taken from the blender data.
			RemoteGetSettings settings = connection.server.remoteGetSettings(deviceID);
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
			// A negative throughput reading returns here, leaving XC state, color, weight unit,
			// voltage and mode unset by this call.
			if (thruput.thruput < 0)
				return;

			// A locked device gets its live throughput; an unlocked one gets the steady rate read
			// above.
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
			// A negative XCV reading is stored as 0.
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
			device.setXCState(2);
		}
	}

	/** Create LineDevice objects from the supplied array IDs. */

	private void createDSFields(short[] ids) {
		// Builds devices for the non-zero ids found in the machine list, in the given order, so
		// device positions match the panel and field arrays. Each gets initMachine, its LIW
		// alternate and its linked MGF devices. Then it builds the panels, greys offline layers,
		// resets the line fields, sets SG row visibility, creates the tags and refreshes the
		// totals.
		lineDevices.clear();

		// Reset so a line without any yield-mode device shows 0 V.
		lineVoltage = 0;
		for (short id : ids) {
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
							// Each yield-mode device overwrites lineVoltage with its TCV, so with
							// several the last one wins; PTR and CPL are stored on the device for
							// resetDSFields to copy to the line speed field.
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
                                // The border color of each line field depends on the mode: Yield-X
                                // draws the speed field's border in white and Yield-T the
                                // throughput field's border.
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
                                lineTargetYieldField.setBackground(getLayerColor(device));
                            }
                            else
                            {
                                lineTargetYieldField.setBackground(Color.WHITE);
                            }
                        }

						// LIW alternate device
						short alternateID = item.data.getLiwAlternate();
						// The alternate id is looked up whatever its value; nothing is linked when
						// the machine list has no such entry.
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
					// A remote error while filling the device is ignored and the device is still
					// added, partly filled.
					lineDevices.add(device);
				}
			}
		}

		// Create the layer panels.
		createDevicePanels(lineDevices.size());

		// Mark offline devices
		dnsBlenders.clear();
		// The open blender windows list is emptied first, so openLineBlender makes new windows for
		// this line. XC state 2 marks an offline device, which is greyed here.
		for (int i = 0; i < lineDevices.size(); i++)
		{
			if (lineDevices.get(i).getXCState() == 2)
			{
				setLayerPanelOffline(i, true);
			}
		}

		// Reset all fields
		resetDSFields();

		// The SG row of each layer is visible only under gauge control.
		for (int i = 0; i < lineDevices.size(); i++)
		{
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
	
	/**
	 * Sets up the line panel for the current line mode. The cases fall through on purpose: Yield-X
	 * and Yield-T set line voltage visibility, then every yield mode reads speed and yield targets
	 * from the master, then multiplicity and the yield modes set up the yield display and
	 * calculators, and then every mode from extrusion upward attaches throughput listeners and
	 * shows the total throughput.
	 */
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
				// Line voltage is shown only on Yield-T lines.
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

						// Per-minute speed is target / CPL × 60: a target of 50 with a CPL of 100
						// shows 30.0; a CPL of 0 shows 0.
						double lineSpeed = 0;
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
				// Multiplicity shows a warning and puts the selector back on the placeholder.
				if (lineMode == XCMode.MULTIPLICITY) {
					showMessageBox(getMsg("Attention"),
							getMsg("Multiple blenders in down stream mode"),
							getMsg("Ok"));
					lines.setSelectedIndex(0);
				}

				// Line speed here is PTR / CPL, or 0 when either is 0; both stay 0 unless the
				// yield branch above found a master.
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

				// The total field gets the device list and the current total so it can recompute
				// as devices report new throughputs.
				lineThruputField.setBlenders(lineDevices);
				lineThruputField.setTotalThruput(totalThruput);

				lineThroughputPanel.setVisible(true);
			default:
				break;
		}
	}

	/**
	 * Picks the gauge card over the sheet card when both options are on, and shows the panel only
	 * with a master device and either sheet control or gauge control on a Yield-D line.
	 */
	private void showYieldCalculator() {
		if (gaugeControl)
			((CardLayout) yieldCalculatorPanel.getLayout()).show(
					yieldCalculatorPanel, GAUGE_PANEL);
		else if (sheetControl)
			((CardLayout) yieldCalculatorPanel.getLayout()).show(
					yieldCalculatorPanel, SHEET_PANEL);

		yieldCalculatorPanel.setVisible(getMasterDeviceId() > 0
				&& (sheetControl || (gaugeControl && getLineMode() == XCMode.YIELD_D)));
	}

	/**
	 * Yield modes only set the text, leaving visibility to the caller; every other mode hides the
	 * label and clears the text.
	 */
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
				
			default:
				lineModeLabel.setVisible(false);
				break;
				
		}
		
		lineModeLabel.setText(text);
	}

	/**
	 * Adds the placeholder first so it takes index 0; callers remove old items before this.
	 */
	private void loadLines() {
		LineList list = LineList.get();

		lines.addItem(new ComboItem(getMsg("Select a line")));

		for (int i = 0; i < list.getSize(); i++) {
			LineItem element = list.getElementAt(i);
			lines.addItem(new ComboItem(element.key.getName()));
		}
	}

	/**
	 * Returns the shown text, at most 20 characters, or an empty string when nothing is selected.
	 */
	private String getSelectedLineName() {
		ComboItem element = lines.getItemAt(lines.getSelectedIndex());
		if (element != null)
			return element.toString();
		else
			return "";
	}
	
	/**
	 * Returns 0 for null or unparsable text. NumberFormat.parse reads the leading number and
	 * ignores the rest, so "25.5 %" gives 25.5, "1,234.5" gives 1234.5 and "100.0 lbs/hr" gives
	 * 100.0.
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

	/**
	 * Spreads a raw total throughput over the locked layers by weight: every enabled layer's shown
	 * percent × its SG is summed, and each locked layer gets total / sum × its percent × SG, cut
	 * to a whole number. Example: percents 60 and 40 with SGs 1.0 and 1.5 give a sum of 1.2, so a
	 * total of 12000 gives 6000 and 6000. The first refused send shows a message and stops.
	 */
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

		double x = targetThruput / sumLayor;

		for (int i = 0; i < lineDevices.size(); i++) {
			LineDevice device = lineDevices.get(i);

			if (device.getXCState() == 1) {
				long thruput = (long) (x * percentLayor[i] * specGr[i]);

				try {
					String eventId = getEventId();
					
					if(sendThroughput(device, thruput, eventId)) {
						logEvent(eventId, 3, THRUPUT_GIF, nf2.format(thruput * multiplier), device.getId());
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
	 * Resends one layer's throughput after its SG changed. The other enabled layers' volumes are
	 * summed and divided by their total share to get the line volume; the layer's target is its
	 * share × that volume × its new SG. When the other layers give no volume, the target comes
	 * from the server's line speed, gauge width, target gauge and master CPL instead. The result
	 * goes through trimThroughput before sending.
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

			// The changed layer uses the new SG instead of the device's stored one.
			specGr[i] = (i == currentDeviceIndex) ? currentSG : (device.getSG());

			if(device.getTargetPercent()<=0)
				percentLayor[i] = parseNumber(layerPercentFields[i].getText()) / 100;
			else
				percentLayor[i] = device.getTargetPercent()/1000.0;
		}
		

		for (int i = 0; i < lineDevices.size(); i++) {
			// A disabled device has no SG and no share, so it adds nothing.
			if (i != currentDeviceIndex && lineDevices.get(i).getState() != DeviceState.DISABLED) {
				LineDevice device = lineDevices.get(i);

				// Example: other layers at 3000 and 2000 with SG 1.0 and shares 0.5 and 0.3 give
				// 5000 / 0.8 = 6250; a 0.2 share at SG 1.2 is then sent 0.2 × 6250 × 1.2 = 1500.
				sum += (device.getThruput() / specGr[i]);
				sumLayor += percentLayor[i];
			}
			// sumSpecGr adds every layer's SG, the changed one included; sum / sumSpecGr is the
			// adjust value given to trimThroughput below.
			sumSpecGr += specGr[i];
		}

		if (sumLayor != 0)
			sum /= sumLayor;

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
				// Weight per unit length from width, gauge and SG over 100, with the width doubled
				// for lay-flat lines.
				double gaugeWeightPerSI = gaugeWidth * targetGauge * currentSG
						/ 100;
				double cpl = connection.server.getCPL(getMasterDeviceId());
				// The speed is scaled by 60 / CPL before the per-hour throughput is taken.
				double cplFactor = 60 / cpl;

				lineSpeed = lineSpeed * cplFactor;

				targetThruput = 60 * lineSpeed * gaugeWeightPerSI;
			} catch (RemoteException e) {
				// Without the line targets there is no throughput to send.
				e.printStackTrace();
				return;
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
			
			// A refused send is not reported here; only accepted sends are logged.
			if(sendThroughput(device, thruput, eventId)) {
				double calc = thruput * multiplier;
				logEvent(eventId, 3, THRUPUT_GIF, nf2.format(calc), device.getId());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Divides by 1 − trimPct / 100 to make room for the trim and takes the extra part of the
	 * adjust value back off the primary device. Example: trim 5 percent, thruput 950 and adjust
	 * 1000 give 1000 for any device and 1000 − (1052.6 − 1000) = 947.4 for the primary. A trim of
	 * 0 returns the input unchanged.
	 */
	private double trimThroughput(double thruput, double adjust, int deviceId) {
		double pct = 1-(trimPct/100.0);
		
		thruput = thruput/pct;
		if(deviceId==trimPrimaryId)
			thruput = thruput - (adjust/pct-adjust);
		
		return thruput;
	}
	
	/**
	 * Reverses trimThroughput while every device is locked: the primary gets the correction added
	 * back, then the value is multiplied by the trim factor. Example: 947.4 with adjust 1000 and
	 * trim 5 percent gives (947.4 + 52.6) × 0.95 = 950. With any device unlocked the value comes
	 * back unchanged.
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
	
	/**
	 * When the device needs it and its offset is positive, the value is reduced by the offset in
	 * hundredths of a percent and rounded: 1000 with an offset of 250 becomes 975. The value is
	 * then cut to a whole number and sent with the extended call for MGF_PLUS devices and the
	 * normal call otherwise.
	 */
	private boolean sendThroughput(LineDevice device, double thruput, String eventId) throws RemoteException {
		
		int layerOffset = device.getLayerOffset();
		
		if(device.needsOffsetAdjustment() && layerOffset>0)
			thruput = Math.round(thruput*(1-layerOffset/10000.0));
			
		long value = (long)thruput;
		
		if(device.getMachineType().equals(DeviceType.MGF_PLUS))
			return connection.server.sendThruputExtended(connection.clientId,device.getId(),value,eventId);
		else
			return connection.server.sendThruput(
					connection.clientId, device.getId(), value, eventId);

	}
	
	/**
	 * Returns false without sending anything when no device on the line has the id.
	 */
	private boolean sendThroughput(int deviceId, long thruput, String eventId) throws RemoteException {
		for(LineDevice device: lineDevices)	
			if(device.getId()==deviceId)
				return sendThroughput(device, thruput, eventId);
		
		return false;
	}
	
	/**
	 * Joins the local host text, the class name and the counter, with "unknown" when the host
	 * cannot be found. Each call advances eventCounter.
	 */
	private String getEventId() {
		String host;
		
		try {
			host = InetAddress.getLocalHost().toString();
		} catch (UnknownHostException e) {
			host = "unknown";
		}

		return host + getClass().getName() + (eventCounter++);
	} 

	/**
	 * Adds a monitor row keyed by the event id and response code, with the icon from imagePath,
	 * the text and the device id.
	 */
	private void logEvent(String eventId, int responseCode, String imagePath,
			String eventText, int deviceId) {
		eventMonitor.addRow(
				new KeyCell(new ResponseKey(eventId, responseCode)),
				new JLabel(new ImageIcon(getClass().getResource(imagePath))),
				new JLabel(eventText), new JLabel(String.valueOf(deviceId)),
				new StatusCell());
	}

	/**
	 * Centres the box on the frame using its current size, then shows it on the modal pane and the
	 * glass pane; messageBoxExit undoes this.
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

		// Only six database codes are handled; all others return before any lock is taken or
		// listener is told. Handled actions run holding the lineDevices lock, the same lock
		// actionPerformed holds while switching lines; afterwards the device column is revalidated
		// and the action goes to every registered DNSBlender under the listeners lock. A return
		// inside the lock also skips the listeners.
		if (action.getDatabaseCode() != 10001
				&& action.getDatabaseCode() != 7
				&& action.getDatabaseCode() != 3
				&& action.getDatabaseCode() != 0
				&& action.getDatabaseCode() != 99999
				&& action.getDatabaseCode() != 123) {
			return;
		}

		synchronized (lineDevices) {

			if (action.getDatabaseCode() == 0) { // blender table
				
				// Blender and shadow updates are ignored while no line is shown.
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
					// The same unit again is ignored. A new unit reformats the gauge and sheet
					// fields from their stored metric values, then each device's tags, and the
					// line fields when the master device comes up.
					if (data.getInt() == wtUnit)
						return;

					initWtUnit(data.getInt());
					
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
					// The message box header color follows the new background.
					Color color =  new Color(data.getInt());
					hdColor = Utils.adjustColor(color);
					getContentPane().setBackground(color);
				}
				else if(key.getId() == 2000076) // screen text color
					getContentPane().setForeground(new Color(data.getInt()));
				
			} else if (action.getDatabaseCode() == 3) { // line table

				LineKey key = (LineKey) action.getKey();
				LineData data = (LineData) action.getData();

				// Finds the combo entry whose stored text equals the line name; index 0, the
				// placeholder, is never removed.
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
					// Deleting the shown line first selects the placeholder, then removes the
					// entry.
					if (lineIdx > 0) {
						if (lines.getSelectedIndex() == lineIdx)
							lines.setSelectedIndex(0);

						lines.removeItemAt(lineIdx);
					}
				} else if (action.getMethod().isUpdate()) {
					// An unknown line is appended; a change to the shown line rebuilds the screen
					// from the new device ids while keeping hand-entered SG values.
					if (lineIdx < 0)
						lines.addItem(new ComboItem(key.getName()));
					else if (lineIdx == lines.getSelectedIndex()) {
						
						// The old devices are copied first because clearScreen empties
						// lineDevices.
						LineDevice[] ld = new LineDevice[lineDevices.size()];
						
						for(int i = 0; i < lineDevices.size(); i++)
							ld[i] = lineDevices.get(i);
						
						String lineSpecGrText = lineSGField.getText().trim();
						
						boolean lineOverride = overrideLineSG;
						
						// keep the user's specific gravity overrides across the rebuild
						String[] spText = new String[ld.length];
						// Only overridden layers keep their text; the rest stay null and false.
						boolean[] spFlags = new boolean[ld.length];
						for(int i = 0; i < ld.length; i++){
							if(overrideMachineSGs[i]){
								spText[i] = layerSGFields[i].getText().trim();
								spFlags[i] = overrideMachineSGs[i];
							}
						}
						
						clearScreen();
						
						short[] ruleList = new short[12];
						for(int i = 0; i < 12; i++)
							ruleList[i] = data.getId(i);
						
						createDSFields(ruleList);
						
						// Overrides are matched by device id, so they follow a layer that moved to
						// a new position. They are restored only when SG is not taken from
						// materials, using the autoCalcSG value from before this update.
						for(int i = 0; i < ld.length; i++) {
							for(int j = 0; j < lineDevices.size(); j++) {
								if(lineDevices.get(j).getId() == ld[i].getId()) {
									if(!autoCalcSG && spFlags[i]) {
										layerSGFields[j].setText(spText[i]);
										overrideMachineSGs[j] = spFlags[i];
									}
								}
							}
						}
						if(lineOverride)
							lineSGField.setText(lineSpecGrText);
						
						// SG comes from materials when the line's SG setting is 0, and width type
						// 1 means lay-flat. These flags and the rules are updated after the
						// rebuild, so the rebuild itself used the previous values.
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
				// States for other lines are ignored; both names are compared trimmed.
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
	/**
	 * Handles updates only. Gauge control also redoes the calculator and gauge rows on a Yield-D
	 * line and the SG row of every layer; sheet control only redoes the calculator; trim control
	 * shows or hides the trim panel; layer offsets show or hide every layer's offset row.
	 */
	private void doSetupAction(DatabaseAction action) {
		
		if(!action.getMethod().isUpdate())
			return;
		
		long key = ((SetupKey)action.getKey()).getId();
		
		if(key==46L) { // gauge control
			gaugeControl = ((SetupData)action.getData()).getB();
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
			sheetControl = ((SetupData)action.getData()).getB();
			showYieldCalculator();
		} else if (key == 48L) { // trim control
			trimControl = ((SetupData)action.getData()).getB();
			trimControlPanel.setVisible(trimControl);
		} else if (key == 50L) { // layer offsets
			useLayerOffsets = ((SetupData)action.getData()).getB();

			for(int i=0; i< lineDevices.size();i++) {
				layerOffsetLabels[i].setVisible(useLayerOffsets);
				layerOffsetFields[i].setVisible(useLayerOffsets);
				
				devicePanels[i].validate();
			}
		}
	}

//-------------------------------------------------------------------------------------------------
//-------------------------------------------------------------------------------------------------

	/*
	 * Applies a database change of a blender or MGF to the matching line device
	 */
	private void doBlenderAction(final BlenderKey key, final BlenderData data)
	{
		// An MGF update goes to the linked MGF device found through any line device; the same key
		// is then also matched against the line devices. For a matching layer, a change to or from
		// online switches it between the grey look and a live state read from the server, and its
		// materials, batch weight and, when automatic and not overridden, SG are refreshed. Line
		// fields and that device's tags are redone even when nothing matched.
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

				// Going offline sets XC state 2 and greys the panel. Coming back online reads the
				// lock state, the mode unless the server reports multiplicity, and on Yield-D or
				// Yield-X lines the steady color.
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

					RemoteGetThruput response = connection.server.remoteGetThruput(key.getId());

					device.setXCState(response.ecStatus.isLocked() ? 1 : 0);

					XCMode lineMode = connection.server.getXCMode(key.getId());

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

				// The blue panel background is set on every online update, not only on
				// reactivation.
				if (data.getState() == DeviceState.ON_LINE) 
				{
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

				if (this.autoCalcSG && !this.overrideMachineSGs[i]) 
				{
					final double dbValue = device.calculateSG();

					this.layerSGFields[i].setText(this.nf3.format(dbValue));

					this.percentYieldTag[i].setSpecificGravity(dbValue);
				}

				break;
			} // end for(int i)

			// A RemoteException earlier in the loop skips both of these refreshes.
			resetDSFields();

			updateDeviceTags(key.getId());

		} 
		catch (final RemoteException e) 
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
		// Applies a live blender update. For the matching enabled device it refreshes mode,
		// voltage, alarm, lock state and throughput, timing values, batch weight, units, hopper
		// settings and, when automatic and not overridden, SG. It then updates the total, layer
		// shares, borders and line field visibility by mode, lock colors and master-only values,
		// then that device's tags, and, unless the user set the line SG, recomputes the line SG.
		boolean updated = false;

		if (blender.getDeviceType() == DeviceType.MGF) 
		{
			LineDevice device = findMGF(blender.getId());

			if (device != null)
			{
				device.setMode(blender.getXCMode());

				device.setLayerOffset(blender.getHopperSetting(11));
			}
		}

		for (int i = 0; i < this.lineDevices.size(); i++) 
		{
			LineDevice device = this.lineDevices.get(i);

			if (device.getState() == DeviceState.DISABLED) continue;

			if (device.getId() != blender.getId()) continue;

			updated = true;

			// A mode change re-evaluates the line mode, shows the mode label only for yield modes,
			// and attaches the throughput and yield listeners again on yield and extrusion lines.
			if (blender.getXCMode() != device.getMode()) 
			{
				device.setMode(blender.getXCMode());

				XCMode lineMode = getLineMode();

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

			// A negative voltage is stored as 0.
			device.setVoltage(voltage < 0 ? 0 : voltage);

			int alarm 	= blender.getAlarm();

			if (alarm != device.getAlarmCode()) 
			{
				device.setAlarmCode(alarm);
			}

			final ECStatus ecStatus = blender.getECStatus();

			// A locked device takes the live throughput, an unlocked one its steady rate.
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
					// PTR and CPL are refreshed only for yield-mode devices; the line speed
					// display reads them from the master.
					device.setPTRCPL(blender.getAvgPTR(), blender.getCPL());
					break;

				case EXTRUSION:
					break;
			}

			device.setXOFSupport(blender.hasParameter("XOF"));

			device.setColor(ecStatus.isSteady() ? 1 : 2);

			device.setBatchWeight(blender.getPValue("FUL"));

			device.setWeightUnit((byte) (ecStatus.isGrams() ? 10 : 1));

			for (int matIndex = 0; matIndex < 12; matIndex++)
			{
				device.setMatSetting(matIndex, blender.getHopperSetting(matIndex));
			}	
			
			// The yield tag is updated only when it still belongs to this device id.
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

			// Only the first matching device is updated.
			break;

	    } // end for (int i = 0; i < Device.size(); i++)

//----------------------------------------------------------------------------------------------
//--> Apply Changes at Line Level (All Devices updated)
//----------------------------------------------------------------------------------------------
	
		updateLineThroughputField();

		// Total volume sums throughput over SG for enabled devices with a non-zero SG, and each
		// layer's percent is its tag's share of it.
		double totalVolume = 0.0;

		if (gaugeControl) 
		{
			//--> Updates Gauge Yield Data for All Layers
			for (final LineDevice device : lineDevices) 
			{
				if (device.getState() == DeviceState.DISABLED) continue;

				double sg = device.getSG();

				if (sg == 0) continue;

				totalVolume += (device.getThruput() / sg);
			}

			//-- Recalculate Yield
			for (int i = 0; i < this.lineDevices.size(); i++) 
			{
				final PercentYieldTag yieldTag = percentYieldTag[i];
						//--> Update Total Volume
						yieldTag.setTotalVolume(totalVolume);

						showLayerPercent(i, yieldTag.getDisplayValue());
			} // end for (i = 0; i < lineDevices.size
		}

		//--> Update Blender Panel according to mode

		if (getLineMode() == XCMode.MULTIPLICITY) 
		{
			// With several yield devices, each of them gets a thick red border.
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

				// Example of the fall-through: a Yield-X device hides the line voltage, shows its
				// layer voltage and then gets the blue border, gauge rows and line panels of the
				// Yield-D case.
				switch (mode) 
				{
					case YIELD_X:
					//--> Layer voltage but no line voltage
							
					lineVoltageField.setVisible(false);
					lineVoltageLabel.setVisible(false);
					lineVoltageUnits.setVisible(false);
					//WARNING Falls through on purpose; the following changes apply as well
					case YIELD_T:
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

				this.manualButton.setBackground(G2Prefs.BUTTON_BG);
			} else {

				this.lineThruputField.setBackground(Color.WHITE);

				this.autoButton.setBackground(G2Prefs.BUTTON_BG);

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
					// On yield lines the master's TCV replaces lineVoltage, with negative readings
					// stored as 0.
					int pValue = blender.getPValue("TCV");
					this.lineVoltage = pValue < 0 ? 0 : pValue;
					break;

				case EXTRUSION:
				break;
			}

			updateDSFields();

			// An LTP value of 10000 or more turns the lock panel on.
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
	    	// Runs only when a device matched and the user has not set the line SG. Under gauge
	    	// control each share is the device's volume over the total volume; otherwise it is the
	    	// shown layer percent. Any enabled device with SG 0 leaves the line SG unchanged, and
	    	// resetDSFields runs either way.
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
	    			percents[i] = parseNumber(layerPercentFields[i].getText()) / 100.0;
	    		}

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
	    					percents[i] = (thruputs[i] / totalThruput);

	    			    } 
	    				else 
	    				{
	    					percents[i] = 0;
	    			    }
	    			}

	    			// Example: volumes 600 and 400 with SGs 0.9 and 1.2 give shares 0.6 and 0.4
	    			// and a line SG of 0.54 + 0.48 = 1.02.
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
		// Applies a line state from the server: target speed, target yield, gauge and sheet
		// values, then for each device its target percent, material SGs, layer SG and, in some
		// cases, its shown percent.
		double value;
		boolean newCommands = false;
		double cpl;
		try {
			// A failed version read leaves newCommands false, so the older speed source is used.
			newCommands = ChipVersion.isCommandImplemented(61, connection.server.getVersion(getMasterDeviceId()).version);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		cpl = lineSpeedField.getCPL();

		// With command 61 the per-minute speed is target / CPL × 60; otherwise, on a locked line,
		// it is the master's PTR / 10. A missing CPL, master or lock shows 0.
		if (cpl != 0) {
			if (newCommands) {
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

				value = device.getTargetPercent() / 10.0;

				layerPercentTargetFields[i].setText(nf1.format(value));

				for (int j = 0; j < 12; j++) {
					device.setMatSG(j, extDevice.getMaterialSG(j));
				}

				// With automatic SG the layer SG is recalculated from the new material SGs and the
				// shown percent is left alone; otherwise the state's machine SG, in thousandths,
				// is used and the percent refreshed.
				if (this.autoCalcSG) {
					value = device.calculateSG();

					layerSGFields[i].setText(nf3.format(value));

					percentYieldTag[i].setSpecificGravity(value);
				} else {
					value = extDevice.getMachineSG() / 1000d;
					layerSGFields[i].setText(nf3.format(value));
					percentYieldTag[i].setSpecificGravity(value);
					if (gaugeControl) {
						showLayerPercent(i, percentYieldTag[i].getDisplayValue());
					} else {
						value = device.getThruput();
						double total = lineThruputField.getDisplayValue().doubleValue();
						// Without gauge control the percent is the untrimmed device throughput
						// over the line total, rounded to one decimal: 2500 of 10000 gives 25.0,
						// and a zero total gives 0.
						value = total == 0 ? 0 : unTrimThroughput(value, total, device.getId()) / total;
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

	private int readServerOption(final ServerConnection connection, final int setupId) throws RemoteException 
	{
		// Reads a boolean setup option: 1 when set, 0 when not, and -1 with a log line when the
		// server reports a non-zero result. Callers compare with 1, so a failed read counts as
		// off.
		final SetupKey key = new SetupKey(setupId);

		final SetupData data = new SetupData();

		final RemoteRecord record = connection.remoteRequest(7, DatabaseMethod.GET, key, data);

		if (record.result != 0) 
		{
			System.err.println("(DNSScreen:getServerDefaults) ");
			return -1;
		}

		return ((SetupData) record.data).getB() ? 1 : 0;
	}

	/**
	 * A RemoteException on one option leaves it and the options after it at their current values.
	 */
	private void getServerDefaults(final ServerConnection connection) 
	{
		try 
		{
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
		// Units 1 and 3 use the ViewPlant factor, kilograms and metres; every other value, 0 and 2
		// included, uses pounds and feet with 0.00022046226 per raw unit. Elsewhere wtUnit 0 or 2
		// also selects inches, mils and square feet.
		wtUnit = type;
		switch (wtUnit) 
		{
	    	case 1:
	    	case 3:
				this.multiplier = ViewPlant.FACTOR;
				this.weightUnit = getMsg("kgs");
				this.lengthUnit = getMsg("m");
			break;

			default:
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
		// Returns null when no device has the id.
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
		// Matches by id rather than by reference and returns -1 when absent.
		for (int i = 0; i < lineDevices.size(); i++) 
		{
			if (lineDevices.get(i).getId() == device.getId()) 
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Searches each device's linked MGF devices and returns the first match, or null.
	 */
	private LineDevice findMGF(final short id) 
	{
		for (final LineDevice device : lineDevices) 
		{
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
		// Open blender windows are hidden and the screen cleared before the connection is
		// replaced. Lines are reloaded only for a valid connection, leaving the placeholder
		// selected; the blender windows get the new connection either way.
		for (final DNSBlender b : dnsBlenders) 
		{
			b.setVisible(false);
		}

		if (!lineDevices.isEmpty()) 
		{
			clearScreen();
		}

		this.connection = conn;

		if (conn.isValid()) 
		{
			lines.removeAllItems();

			loadLines();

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
		// Line changes run holding the lineDevices lock, which databaseActionPerformed also takes,
		// so a database action is not applied in the middle of a rebuild. Lock and unlock run
		// without it, and a RemoteException from lockLine is rethrown unchecked.
		String command = evt.getActionCommand();
		switch (command) {
			case LINES:
			synchronized (lineDevices) {
				if (!lineDevices.isEmpty()) {
					clearScreen();
				}

				ComboItem item = lines.getItemAt(lines.getSelectedIndex());

				if (item != null) {
					switchLine();

					validate();
				}
			}
			break;
			case LINE_UNLOCK:
			unlockLine();
			break;
			case LINE_LOCK:
			try {
				lockLine();
			} catch (RemoteException e) {
				throw new RuntimeException(e);
			}
			break;

		}

    }

    /**
     * The placeholder only hides the image. A real line has its SG mode, width type, device ids
     * and rules read, gauge and sheet values loaded, devices built, trim loaded, the lock panel
     * set from the master's LTP, the line SG computed and the lock colors set. A RemoteException
     * stops the rest with a log line, keeping what was done.
     */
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
        final String lineKey = lineName.substring(0, 20).trim();
        try {
            final LineItem line = LineList.get().find(lineKey);
            // A name missing from the line list returns without building anything, after the image
            // and trim panel were shown.
            if (line == null) return;
            final LineData data = line.data;
            autoCalcSG      = data.getSpecificGravity() == 0;
            layFlat         = data.getWidthType() == 1;
            final short[] ids  = new short[12];
            for (int i = 0; i < 12; i++) {
                ids[i] = data.getId(i);
            }
            lineRules[0] = data.getRule(0);
            lineRules[1] = data.getRule(1);
            lineRules[2] = data.getRule(2);

            // Gauge and sheet values are loaded before createDSFields so the updateDSFields call
            // inside it works with this line's values.
            setGaugeWidth(connection.server.getLineGaugeWidth(lineKey));

            setTargetGauge(connection.server.getLineTargetGauge(lineKey));

            setSheetWidth(connection.server.getLineSheetWidth(lineKey));

            setSheetWeight(connection.server.getLineSheetWeight(lineKey));

            // Arrange fields according to device order
            createDSFields(ids);

            // Pick up Trims Control data
            final TrimSettings trimData = connection.server.getTrimValues(lineKey);
            trimPct       = trimData.getTrimPercent();
            trimPrimaryId = trimData.getPrimaryId();
            updateTrimPanel();

            // Show Lock/Unlock panel
            int ltp = 0;
            // LTP is read only when the master device id is positive; otherwise ltp stays 0 and
            // the lock panel is hidden.
            if (getMasterDeviceId() > 0) {
                // read the master device's LTP parameter
                ltp = connection.server.getParameter(getMasterDeviceId(), "LTP");
            }
            lockControl = ltp >= 10000;
            lockPanel.setVisible(lockControl);

            // Calc coefficients and determine whether any SG is undefined
            final double percentage[] = new double[lineDevices.size()];
            final double flow[]       = new double[lineDevices.size()];
            final double sgs[]        = new double[lineDevices.size()];
            boolean bad  = false;

            // Calc flow per device
            Arrays.fill(flow, 0); // reset each time
            double total = 0;
            for (int i = 0; i < lineDevices.size(); i++) {
                final LineDevice device = lineDevices.get(i);
                if (device.getState() != DeviceState.DISABLED) {
                    // Each enabled device's SG is recomputed from its materials and the server's
                    // batch weight here, replacing the value initMachine read.
                    device.setSG(calculateDevicesSpecificGravity(device));
                    sgs[i] = device.getSG();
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
                // In gauge control a total of 0 makes every share 0; without it the shares are the
                // screen's percents.
                for (int i = 0; i < lineDevices.size(); i++) {
                    if (total != 0) {
                        percentage[i] = flow[i] / total;
                    } else if (gaugeControl) {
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

    /**
     * Shows the raw total as a whole number in display units per hour, with the raw value in the
     * tooltip; with pounds, 453592 shows as 100 lbs/hr.
     */
    private void updateLineThroughputField() {

        // Calculate and display thruput
        final long val = lineThruputField.getDisplayValue();
        lineThruputField.setText(' ' + nf0.format(val * multiplier) + ' ' +
                                 weightUnit + '/' + getMsg("hr"));
        lineThruputField.setToolTipText("Raw: " + val);
    }

    /**
     * Recomputes the derived line values from stored state: the current gauge and calculated yield
     * under gauge control, sheet weight and calculated yield under sheet control, then the speed,
     * yield and voltage texts and the field colors. Returns early if the line panel has not been
     * built.
     */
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
            double widthLocal = (layFlat ? gaugeWidth*2.0F : gaugeWidth);

            // calculate Current Line Gauge from present line data
            if (sgLocal > 0 && widthLocal > 0) {
                if (wtUnit == 0 || wtUnit == 2) {
                    // Current gauge from the actual yield: in metric it is yield / (SG × width) ×
                    // 1000, so 46 g/m at SG 0.92 and 1000 mm gives 50.0 microns; in imperial the
                    // per-foot yield is scaled by 3280.84 and divided by 25.4, so 14.02 g/ft gives
                    // about 2.0 mil.
                    lineGaugeField.setText(nf1.format((yield *
                           3280.84)/
                           ( sgLocal* widthLocal)/
                           25.4));      // rescale to mil
                    lineGaugeUnits.setText(getMsg("mil"));
                } else {
                    lineGaugeField.setText(nf1.format(yield /
                          ( sgLocal* widthLocal) *
                          1000.0));      // rescale to micron
                    lineGaugeUnits.setText(getMsg("microns"));
                }
            }

            // calculate Calculated yield from Target Gauge and data
            double calcTargetGagYield = widthLocal*targetGauge* sgLocal;

            // The calculated yield is width × target gauge × SG, over 3280.84 for grams per foot
            // or over 1000 for grams per metre: 1000 mm, 50 microns and SG 0.92 give 46.00 g/m.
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
                // Sheet yield is weight per square metre × width in metres: 50 g/m² over 1500 mm
                // gives 75 g/m, or about 22.86 g/ft in imperial.
                double widthLocal  = sheetWidth / 1000.0;
                double sheetWLocal = sheetWeight;  // grams/SQUARE meter
                double calcSWYield = sheetWLocal;  // default for GMS

                // for ENGLISH use grams/square FOOT
                if (wtUnit == 0 || wtUnit == 2) {
                   calcSWYield = calcSWYield / 10.7639111056;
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
                    calcSWYield = calcSWYield / M_TO_FT;
                }
                sheetCalcYieldField.setText(nf2.format(calcSWYield));
                sheetCalcYieldUnits.setText(getMsg("grs") + '/' + lengthUnit);
        }

        // Set the line speed field
        double speed = lineSpeedField.getDisplayValue() * 60;
        // The speed display value times 60 is shown per minute, with the PTR and CPL in the
        // tooltip.
        final String tip = "PTR: " + lineSpeedField.getPTR() + " / CPL: " + lineSpeedField.getCPL();
        lineSpeedField.setText(nf1.format(speed));
        lineSpeedField.setToolTipText(tip);
        lineSpeedUnits.setText(lengthUnit + '/' + getMsg("min"));

        // Set the line yield field
        lineYieldField.setText(nf2.format(yield));
        lineYieldField.setToolTipText("Raw: " + (float)yield);
        lineYieldUnits.setText(getMsg("grs") + '/' + lengthUnit);

        // Set the line voltage field
        final double voltage = Math.min( lineVoltage / 100.0, 10); // just cap at 10V
        lineVoltageField.setText(nf2.format(voltage));

        // Set backgrounds if locking...

        boolean locked = allDevicesLocked();
        final XCMode mode = getLineMode();
        // Line target yield is not editable directly
        // when line is in gaugeCtrl or SheetWeightCtrl
        if (( (mode == XCMode.YIELD_X) ||
              (mode == XCMode.YIELD_T) ||
              (mode == XCMode.YIELD_D)) && !gaugeControl && !sheetControl) {

            // The target yield takes the master's color only on a fully locked yield line without
            // gauge or sheet control; otherwise it is white.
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
        // The width fields are green only while some device is unlocked, matching clickGaugeWidth
        // and clickSheetWidth, which refuse a locked line under their control mode.
        gaugeWidthField.setBackground(locked ?
                              Color.WHITE : Color.GREEN);
        sheetWidthField.setBackground(locked ?
                              Color.WHITE : Color.GREEN);
    }

    /**
     * Refreshes one device's panel by id. Disabled devices met before the match have throughput
     * and voltage set to 0, since that reset runs before the id check. A locked Yield-D device
     * colors its throughput only while the line is not fully locked, and states other than 0 and 1
     * grey the panel.
     */
    @SuppressWarnings("boxing")
    private void updateDeviceTags(short deviceId) {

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
            // Without gauge control the percent comes from the weight tag in tenths; with it, from
            // the volume tag in percent.
            if (!gaugeControl) {
                  if (percentTag[i] != null) {
                      perTag = percentTag[i].getDisplayValue().longValue() / 10.0;
                   }
             } else {

                  if (percentYieldTag[i] != null) {
                      perTag = percentYieldTag[i].getDisplayValue();
                  }
             }
            layerPercentFields[i].setText(nf1.format(perTag));

            updateAlarm(device, i);
            break; // only the requested device is updated
        }

    } // updateDeviceTags

    /**
     * One decimal, so 5 shows as 5.0.
     */
    private void updateTrimPanel() {
        trimValueLabel.setText(nf1.format(trimPct));
    }

    /**
     * Windows registered here receive every handled database action and every new connection.
     * These methods lock the screen object, while the loops over the list lock the list itself.
     */
    synchronized void addDatabaseListener(DNSBlender blender) {
        listeners.add(blender);
    }

    /**
     * Also removes the window from the desktop pane.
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

        // Routes releases: title bar parts open the blender window; the total throughput field
        // opens its keypad only on a locked extrusion or Yield-D line; every other source is cast
        // to XCField and matched against the layer arrays and the line fields, each with its own
        // mode and lock conditions.
        final Component c = me.getComponent();

        // Check for layer title bar click first
        for (int i=0; i<lineDevices.size(); i++) {

            // A blank id field means the panel has no device id to open, so the release is
            // ignored.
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
            // Target percent opens the percent editor in any state; offline layers are passed to
            // it as disabled.
            clickLayerTargetPercent(Short.parseShort(layerIDFields[idx].getText().trim()));

        // Is click on voltage?
        } else if ( (idx = Arrays.asList(layerVoltageFields).indexOf(src)) >= 0) {
            final short id = Short.parseShort(layerIDFields[idx].getText().trim());
            final LineDevice dev = findDevice(id);
            // Layer voltage opens only while that device is not locked.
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
            // This offset test follows the layer branches above rather than replacing them, and
            // the line field branches below run only when the source is not an offset field.
            final short id = Short.parseShort(layerIDFields[idx].getText().trim());
            if (isLayerOffsetSelectable(id)) {
                clickLayerOffset(id);
            }

        // Otherwise check the line fields
        // -----------------------------------------------------------------------------
        // Check for click on line voltage
        } else if (c == lineVoltageField) {
            // Line voltage opens on Yield-T lines and on unlocked Yield-D lines.
            if (mode == XCMode.YIELD_T ||
                (mode == XCMode.YIELD_D &&
                 !lineLocked)
               )  {
                clickLineVoltage(mode);
          }
        // Check for click on line target speed
        } else if (c == lineTargetSpeedField) {
            // Target speed opens only on a locked Yield-T or Yield-D line.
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
            // The trim field reacts only while trim control is on.
            if (trimControl)  { clickLineTrim(); }
        }
    }

    /**
     * Matches the title bar, its labels, fields and bell, and the left and right inner panels,
     * whose parent is the title bar.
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

    /**
     * Reuses this device's window from dnsBlenders, adding it back to the desktop when it was
     * closed, or makes a new 737 by 550 window; either way it is shown and brought to the front.
     */
    private void openLineBlender(short deviceId) {

		// Open the requested device's blender or bring it to front
		DNSBlender blender = null;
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
     * Offline greys the panel, title bar and every data field and dims the title texts; back
     * online restores the blue panel, navy title bar, green editable fields, white display fields
     * and white title text.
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
     * True when no layer SG field parses to a positive number, which includes a line with no
     * devices.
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
        // Adds the component to the modal pane and shows both panes; dismissEditor or
        // disposeKeypad hide them again.
        modalPane.add(comp);
        modalPane.setVisible(true);
        getGlassPane().setVisible(true);
        getGlassPane().validate();
    }
	
	/**
	 * Uses the dialog's current size, so callers set the size before centring.
	 */
	private void centerDialog(final JPanel dialog) {
        int fwidth = getWidth();
        int fheight = getHeight();       
        int dwidth = dialog.getWidth();
        int dheight = dialog.getHeight(); 
        dialog.setLocation((fwidth-dwidth)/2, (fheight-dheight)/2);
        showPopupComponent(dialog);
	}
	
	/**
	 * The keypad works in tenths: a 50.8 micron target is preset as 20 (2.0 mil) in imperial and
	 * 508 in metric.
	 */
	private void clickLineGauge(){
		String name = String.format("%s %s", getMsg("Set"), getMsg("Gauge") );
		keypad = new KeypadDisplayPanel(lineTargetGaugeField, name, 9, 1);
		keypad.setFormat(0, 100000000);
        keypad.setLocation( (this.getWidth()-keypad.getWidth())/2,
                (this.getHeight()-keypad.getHeight())/2);
        keypad.addListener(this);
        showPopupComponent(keypad);
        
        double gaugeToSet = targetGauge;
        if(wtUnit == 0 || wtUnit == 2){
        	gaugeToSet = gaugeToSet / 25.4;
        }
		gaugeToSet *= 10;
		keypad.setValue( Math.round(gaugeToSet) );
	}
	
	/**
	 * Applies the material SG editor: the table's last row gives the layer SG, each named material
	 * slot takes the SG of the row with the same name, all twelve are sent to the server, and the
	 * line SG and layer shares are recomputed. Under gauge control the layer throughput is resent
	 * only when no device is in XC state 0 and the layer has an SG and a share.
	 */
	private void clickMaterialPanelSave() {
		modalPane.remove(swMaterialsPanel);
		modalPane.setVisible(false);
		getGlassPane().setVisible(false);
		final TableModel materialModel = swMaterialsPanel.getMaterialTable().getModel();
		
		// The value in the last row's second column is taken as the layer SG.
		String specGrav = materialModel.getValueAt(materialModel.getRowCount()-1, 1).toString();
		selectedSGField.setText(specGrav);
		double specificGravity = parseNumber(specGrav);
		int sgFieldIndex = Arrays.asList(layerSGFields).indexOf(selectedSGField);
		// A field that is not one of the layer SG fields stops here, after the modal pane is
		// hidden and the field text set.
		if (sgFieldIndex < 0) return;
		overrideMachineSGs[sgFieldIndex] = true;
		LineDevice specGravLineDevice = swMaterialsPanel.getLineDevice();
		
		specGravLineDevice.setSG(specificGravity);
		// There are twelve material slots, sent as gravity × 1000 rounded to int, so 2.01
		// becomes 2010. A slot whose name matches no table row is sent as 0.
		int[] materialSGs = new int[12];
		for (int i = 0; i < materialSGs.length; i++) {
			materialSGs[i] = 0;
			for (int j = 0; j < materialModel.getRowCount(); j++) {
				if (specGravLineDevice.getMatName(i).trim().equals(materialModel.getValueAt(j, 0))) { // We've found a match.
					// Set the machine spec grav arrays as well so we can set the machine specific grav on the server:
					materialSGs[i] = (int) Math.round( parseNumber(materialModel.getValueAt(j, 1).toString()) * 1000 );
					break;
				}
			}
		}
		for (int i = 0; i < materialSGs.length; i++) {
			specGravLineDevice.setMatSG(i, materialSGs[i]);
		}
		try {
			String lineName = getSelectedLineName();
			connection.server.setSpecGravs(lineName, specGravLineDevice.getId(), materialSGs);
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
			LineDevice device = lineDevices.get(i);
			if (device.getState() == DeviceState.DISABLED) {
				continue;
			}
			
			layerspecGrav[i] = device.getSG(); 
			if (gaugeControl) {
				if (layerspecGrav[i] != 0) {
					usage[i] = (device.getThruput() / layerspecGrav[i]);
					totalVolume += usage[i];
				}
			} else {
				// Without gauge control the line SG is summed directly from shown percents and
				// SGs.
				percent[i] = parseNumber(layerPercentFields[i].getText())/100.0;
				totalWeight += percent[i] * layerspecGrav[i];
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
			percentYieldTag[sgFieldIndex].setSpecificGravity(specificGravity);
			for (int i = 0; i < lineDevices.size(); i++) {
				percentYieldTag[i].setTotalVolume(totalVolume);
			}
			
			// Update layer specific gravities per blender if line is in control:
			if (layerspecGrav[sgFieldIndex] != 0 && percent[sgFieldIndex] != 0 && xcOverInProgress) {
				calcSpecGrPerBlender(specificGravity, sgFieldIndex);
			}
			
			if (specGravisNull == false) {
				// The yield preview uses the new line SG.
				updateYield(totalWeight, LINE_SG, true);
			}
		}
	}
	
	/**
	 * Opens the keypad beside the throughput panel, preset with the whole number parsed from the
	 * field text, which is in display units.
	 */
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
	
	/**
	 * On Yield-T lines the keypad opens only for an unlocked master. It is preset with lineVoltage
	 * in hundredths.
	 */
	private void clickLineVoltage(XCMode mode) {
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
	
	/**
	 * On Yield-T lines an absent or locked master blocks the keypad. It is preset in tenths: 30.0
	 * becomes 300.
	 */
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
        	long currentSpeed = Math.round(parseNumber(speed) * 10.0);
        	keypad.setValue(currentSpeed);
        }
	}
	
	/**
	 * Needs a master, and an unlocked master that is not steady blocks the keypad. The keypad is
	 * kept inside the panel vertically and preset in hundredths: 14.02 becomes 1402, with the
	 * actual yield used when the target is 0 on Yield-X or Yield-T lines.
	 */
	private void clickLineTargetYield(XCMode mode) {
		LineDevice masterDevice = getMasterDevice();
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
    	if( y + keypad.getHeight() > lineTargetYieldField.getParent().getParent().getHeight() ) {
    		y = lineTargetYieldField.getParent().getParent().getHeight() - keypad.getHeight() - 10;
    	}
        keypad.setLocation(x, y);
        keypad.addListener(this);
        showPopupComponent(keypad);
        
        double yieldToSet = parseNumber(lineTargetYieldField.getText());
        if( yieldToSet == 0.0 && ( mode == XCMode.YIELD_X || mode == XCMode.YIELD_T ) ) {
        	yieldToSet = parseNumber(lineYieldField.getText());
        }
        yieldToSet *= 100;
        long uYieldToSet = Math.round(yieldToSet);
        keypad.setValue(uYieldToSet);
	}
	
	/**
	 * Refused under gauge control on a locked line; preset in thousandths, so 1.032 becomes 1032.
	 */
	private void clickLineSG() {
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
        long lineSGToSet = Math.round(lineSGValue * 1000);
		keypad.setValue(lineSGToSet);
	}
	
	/**
	 * Refused under gauge control on a locked line. In imperial the keypad takes inches with two
	 * decimals, so 1016 mm is preset as 4000; in metric it takes whole millimetres.
	 */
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
        	widthToSet = gaugeWidth * 100 / 25.4F;
        }
		keypad.setValue( Math.round(widthToSet) );
	}

	/**
	 * Refused under sheet control on a locked line; presets follow clickGaugeWidth.
	 */
	private void clickSheetWidth() {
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
        	widthToSet = sheetWidth * 100 / 25.4F;
        }
		keypad.setValue(Math.round(widthToSet));
	}
	
	
	/**
	 * Preset in tenths of the shown unit: 53.82 g/m² is 5.0 g/ft² in imperial, preset as 50.
	 */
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
        	weightToSet = weightToSet / 10.7639111056;
        }
        weightToSet = weightToSet*10;
		keypad.setValue(Math.round(weightToSet));
		
	}
	
	/**
	 * Opens the trim editor, sized by the number of layers and preset with the current trim and
	 * primary id; its result goes to sendTrimPercent.
	 */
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
	
	/**
	 * Offline or unknown layers are ignored. With SG from materials a material editor opens beside
	 * the field, but only when the device has a recipe name and every named material has an SG;
	 * otherwise a keypad preset in thousandths edits the layer SG directly.
	 */
	private void clickLayerSG(XCField layerSGField, final short id) {
		LineDevice device = findDevice(id);
		if (device==null || device.getXCState() == 2) return;
        
    	if (autoCalcSG) {
    		selectedSGField = layerSGField;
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
    		if (device.getRecipeName().length() == 0) {
    			// error message
    			showMessageBox(getMsg("Error"), getMsg("Invalid recipe, material or specific gravity."), getMsg("OK"));
    			return;
    		} else {
    			for (int i = 0; i < 12; i++) {
    				if (device.getMatName(i).trim().length() != 0 && device.getMatSG(i) == 0) {
    					//invalid recipe
    					showMessageBox(getMsg("Error"), getMsg("Invalid recipe, material or specific gravity."), getMsg("OK"));
    					return;
    				}
    			}
    		}
    		swMaterialsPanel.setLineDevice(device);
        	int x = layerSGField.getParent().getX() + layerSGField.getX() + layerSGField.getWidth();
        	int y = layerSGField.getParent().getY() + layerSGField.getY();
        	// The editor's top is kept at least 220 pixels above the frame's bottom.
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
            double specGrav = device.getSG();
    		long sgToSet = Math.round(specGrav * 1000);
    		keypad.setValue(sgToSet);
    	}
	}
	
	/**
	 * On Yield-X lines an absent or locked master blocks the editor. Offline layers are disabled,
	 * and the clicked one must be enabled. Yield-D lines get the editor that can also set TCV,
	 * preset with lineVoltage.
	 */
	private void clickLayerVoltage(final short id, XCMode mode) {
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
        	LineDevice device = lineDevices.get(i);
        	ids[i] = device.getId();
        	volts[i] = device.getVoltage(); 
        	if (device.getXCState()== 2) {
        		vlEnab[i] = false;
        	} else {
        		vlEnab[i] = true;
        		if (id == device.getId()) {
        			selectedToSet = i;
        		}
        	}
        }
        if (selectedToSet < 0) return;
		VoltageControl voltageDialog;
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
			voltageDialog = vxDialog;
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
			voltageDialog = vxDialog;
		}
		
		voltageDialog.setBorder( BorderFactory.createLineBorder(Color.BLACK) );
		if(lineDevices.size() < 6){
			voltageDialog.setSize(530,322);
		}else if( lineDevices.size()==6 ){
			voltageDialog.setSize(530,362);
		}else{
			voltageDialog.setSize(530,402);
		}
		centerDialog(voltageDialog);
		voltageDialog.updateVolts(selectedToSet);
	}

	/**
	 * Collects per-layer target percents in tenths, falling back to the shown tag value when a
	 * target is unset, plus offsets and an enabled flag for devices that are not offline. A layer
	 * whose tag belongs to another id is skipped and stays disabled with zero values.
	 */
	private void clickLayerTargetPercent(final short deviceId) {
		final int[] pcts = new int[lineDevices.size()];
		final int[] offsets = new int[lineDevices.size()];
		final short[] ids = new short[lineDevices.size()];
		final boolean[] pEnab = new boolean[lineDevices.size()];
        int selectedToSet = -1;
        Arrays.fill(pEnab, false);
        for(int i=0; i < lineDevices.size(); i++){
        	LineDevice device = lineDevices.get(i);
        	ids[i] = device.getId();
			if (!gaugeControl) {
				if (percentTag[i].getId() != ids[i]) {
					continue;
				}
	        	pcts[i] = device.getTargetPercent();
				if (pcts[i] <= 0) {
					pcts[i] = percentTag[i].getDisplayValue().intValue();
				}
			} else {
				if (percentYieldTag[i].getId() != ids[i]) {
					continue;
				}
				pcts[i] = device.getTargetPercent();
				if (pcts[i] <= 0) {
					// The yield tag is in percent, so 25.5 becomes 255 tenths.
					pcts[i] = (int)(percentYieldTag[i].getDisplayValue() * 10);
				}
			}
        	offsets[i] = device.getLayerOffset();
        	if (deviceId == device.getId()) {
        		selectedToSet = i;
        	}
        	if (device.getXCState() != 2) {
        		pEnab[i] = true;
        	} 
        }
        
        // Offsets appear in the percent editor only when offsets are on and the clicked layer
        // cannot use the separate offset editor; the dialog is then 80 pixels wider.
        boolean displayOffsets = useLayerOffsets && !isLayerOffsetSelectable(deviceId);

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
        int dialogWidth = 530;
        if( displayOffsets ) {
	        dialogWidth += WIDTH_OFFSET;
        }
        if (lineDevices.size() < 6) {
        	pxDialog.setSize(dialogWidth, 362);
        } else if(lineDevices.size() == 6 ) {
        	pxDialog.setSize(dialogWidth, 402);
        } else {
        	pxDialog.setSize(dialogWidth, 442);
        }
        centerDialog(pxDialog);
        pxDialog.initializePcts(selectedToSet);
	}
    
	/**
	 * Resets the focus policy, hides the editor and removes it from both the modal pane and the
	 * glass pane.
	 */
	private void dismissEditor(JPanel editor) {
		this.setFocusTraversalPolicy(null);
		editor.setVisible(false);
		modalPane.remove(editor);
		modalPane.setVisible(false);
		JPanel glassPane = (JPanel)getGlassPane();
		glassPane.remove(editor);
		glassPane.setVisible(false);        
	}
	
	/**
	 * Yield-X and Yield-T never open it, nor does a locked Yield-D line. Unlocked unsteady layers
	 * and offline layers are not selectable, and the clicked layer must be selectable. Unlocking
	 * is offered in the editor only while some device is unlocked.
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
			if (curDevice.getXCState() == 0 && curDevice.getColor() == 2) {
				selectable[i] = false;
			} else {
				if (curDevice.getXCState() != 2) {
					selectable[i] = true;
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

	/**
	 * Walks the offsets: entries for other ids are stored on the layer through the two-argument
	 * setter until the layer's own entry is found, stored and removed; entries after it are not
	 * passed to the setter. The layer's own offset is shown and sent as XOF, and every remaining
	 * entry is then sent as MGF offsets.
	 */
	private void applyLayerOffsets(final LineDevice ld, final List<DownloadValue> layerOffsets) {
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
				eventMonitor.addRow(new KeyCell(new ResponseKey(recId,
						6)), new JLabel("XOF"), valueLabel,
						new JLabel("" + ld.getId()),
						new StatusCell());
			}
		} catch (RemoteException e) {
			System.err.println("(DNSScreen:applyLayerOffsets)");
			e.printStackTrace();
			showMessageBox(getMsg("Error"), getMsg("Failed to update XOF value"), getMsg("OK"));
		}
		if (!layerOffsets.isEmpty()) {
			sendMGFOffsets(layerOffsets);
		}
	}

	/**
	 * Sends every offset in one call, with one event id per device, and logs one row per device
	 * when accepted.
	 */
	private void sendMGFOffsets(List<DownloadValue> mgfOffsets) {
		short[] offsetDevices = new short[mgfOffsets.size()];
		int[] offsetValues = new int[mgfOffsets.size()];
		for (int i = 0; i < mgfOffsets.size(); i++) {
			DownloadValue curValue = mgfOffsets.get(i);
			offsetDevices[i] = curValue.getId();
			offsetValues[i] = curValue.getValue().intValue();
		}
		try {
			String lineName = getSelectedLineName();
			String[] recIds = new String[offsetDevices.length];
			for (int i = 0; i < recIds.length; i++) {
				recIds[i] = getEventId();
			}
			if (!connection.server.sendLayerOffsets(connection.clientId, lineName,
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
			showMessageBox(getMsg("Error"), getMsg("Failed to send Offset(s)"), getMsg("OK"));
		}
	}

	/**
	 * Without linked MGF devices the editor holds just the layer; otherwise it holds each MGF
	 * device with its offset and online flag.
	 */
	private void clickLayerOffset(short deviceId) {
		final LineDevice ld = findDevice(deviceId);
		if (ld == null) {
			return;
		}
		short[] offsetDevices;
        int[] offsets;
        boolean[] online;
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

	/**
	 * False for an unknown id.
	 */
	private boolean isLayerOffsetSelectable(short deviceId) {
		LineDevice dev = findDevice(deviceId);
		if (dev != null && dev.canSendOffset()) {
			return true;
		}
		return false;
	}

	/**
	 * A primary id of 0 or less clears the trim to 0 percent with no primary. The panel is
	 * refreshed only after the server call returns; a RemoteException is ignored and the new local
	 * values stay.
	 */
	private void sendTrimPercent(double pct, int primaryId) {
		if (primaryId <= 0) {
			trimPrimaryId = -1;
			trimPct = 0.0;
		} else {
			trimPrimaryId = primaryId;
			trimPct = pct;
		}
		try {
			String lineName = getSelectedLineName();
			connection.server.setTrimValues(lineName, trimPct, trimPrimaryId);
			updateTrimPanel();
		} catch (RemoteException e) {
			// ignore
		}
	}

	/**
	 * Translates a message id through G2Client.getText; every text on this screen uses the same
	 * group number.
	 */
	private static String getMsg(String msgId) {
		return G2Client.getText((short) 44, msgId);
	}
	
    /**
     * Uses the same formula as the material SG in createBlenderTags, but takes the material codes
     * from the blender record read from the server and the batch weight from FUL; materials whose
     * SG is 0 count as 1.0.
     */
    private double calculateDevicesSpecificGravity(LineDevice device) throws RemoteException
    {
		BlenderKey key = new BlenderKey();
		BlenderData data = new BlenderData();
		key.setId(device.getId());
		data = (BlenderData) connection.server.remoteRequest(this.connection.clientId, 0, DatabaseMethod.GET, key, data).data;
		
		double[] percList = device.getComponentPercents();
		int batchWeight = this.connection.server.getParameter(device.getId(), "FUL");
		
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
				sumAll += percList[i] * batchWeight / sg / 10.0;
			}
		}
		sg = batchWeight / sumAll / 10.0;
		return sg;
	}
}
