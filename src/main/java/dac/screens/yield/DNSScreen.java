package dac.screens.yield;
import com.maguire.gg.client.Utils;

import dac.G2Prefs;
import dac.data.SetupData;
import dac.remote.ServerConnection;
import dac.screens.EventMonitor;
import dac.screens.G2Client;
import dac.screens.Screen;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DNSScreen extends JInternalFrame implements Screen, ActionListener, MouseListener,
		KeypadDisplayPanel.Listener, MessageBoxPanel.Listener
{
	private static final long serialVersionUID = -728717949823591981L;

	/**
	 * Feet per metre: 10 m becomes 32.8084 ft.
	 */
	private static final double M_TO_FT = 3.28084;

	private static final Color BLUE = new Color(192, 192, 255);
	private static final Color TITLE_BAR_BLUE = new Color(0, 0, 128);

	private static final String BackgroundImage = "/icons/DNSScreenBackground.png";
	private static final String CALC_GIF = "/icons/calc.gif";

	private static final String UNLOCK = "/icons/unlock.gif";
	private static final String LOCK = "/icons/lock.gif";

	private static final String THRUPUT_GIF = "/icons/thruput.GIF";
	private static final String LINE_SPEED_GIF = "/icons/linespeed.GIF";
	private static final String YIELD_GIF = "/icons/yield.GIF";
	private static final String TCV_GIF = "/icons/tcv.GIF";

	private static final int TITLE_ALARM_ICON_W = 20;
	private static final int TITLE_ALARM_ICON_H = 16;

	private static final String LIW_ICON = "/icons/liw-icon.png";
	private static final int LIW_ICON_NATIVE = 45;

	private static final String TITLE_DESC_EXAMPLE = "Use this panel as an example";
	private static final String TITLE_ALARM_EXAMPLE = "Loading too slowly";

	private int titleDescWidth;
	private int titleAlarmWidth;
	private ImageIcon liwIcon;

	private static final String GAUGE_PANEL = "GaugeControl";
	private static final String SHEET_PANEL = "SheetControl";

	private ServerConnection connection;
	private EventMonitor eventMonitor;

	private JComboBox<ComboItem> lines;
	private KeypadDisplayPanel keypad;

	private static class ComboItem
	{
		private final String lineOrDesc;

		ComboItem(String lineOrDesc)
		{
			// Names of 20 or more characters are cut to their first 20, so a 25-character name
			// shows 20; exactly 20 is unchanged. A null argument throws NullPointerException.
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

	private int eventCounter = 1;
	private TotalThruput lineThruputField;
	private JLabel lineModeLabel;

	private JLabel[] layerIDLabels;
	private XCField[] layerIDFields;
	private XCField[] descriptionLabel;
	private XCField[] layerVoltageFields;
	private XCField[] layerThruputFields;
	private XCField[] layerPercentFields;
	private XCField[] layerPercentTargetFields;
	private XCField[] layerOffsetFields;
	private JLabel[] layerSGLabels;
	private XCField[] layerSGFields;
	private JLabel[] layerVoltageLabels;
	private JLabel[] layerOffsetLabels;
	private JLabel[] layerAlarmLabels;
	private JPanel[] layerTitleBars;
	private JLabel[] layerIcons;
	private PercentageTag[] percentTag;
	private PercentYieldTag[] percentYieldTag;
	private XCField selectedSGField;

	private DNSCanvas canvas;
	private JPanel[] devicePanels;
	private JPanel lineControlPanel;
	private JPanel yieldCalculatorPanel;

	private int wtUnit;
	private double multiplier;
	private String weightUnit;
	private String lengthUnit;

	private final ArrayList<LineDevice> lineDevices;
	private NumberFormat nf0;
	private NumberFormat nf1;
	private NumberFormat nf2;
	private NumberFormat nf3;

	private final ArrayList<DNSBlender> listeners;
	private ArrayList<DNSBlender> dnsBlenders;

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
	private MaterialSGEditor swMaterialsPanel;
	private MessageBoxPanel mbx;
	private Color hdColor;

	private JLabel imageLabel;

	private JPanel panel4Blenders;

	private JPanel lockPanel;
	private ModalGlassPane modalPane;

	private boolean autoCalcSG;
	private boolean overrideLineSG;
	private boolean[] overrideMachineSGs;
	private boolean layFlat;
	private JPanel trimControlPanel;
	private XCField trimValueLabel;
	private JButton autoButton;
	private JButton manualButton;
	private boolean lockControl = false;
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

	private JPanel lineThroughputPanel;

	private int lineVoltage;
	private double lineSGValue;
	private final int[] lineRules = new int[3];

	private static final int LINE_SG = 5;
	private static final int WIDTH = 6;
	private static final int GAUGE = 7;
	private static final int MAX_DEVICE_PANELS = 7;

	private static final String LINES = "lines";
	private static final String LINE_LOCK = "lineLock";
	private static final String LINE_UNLOCK = "lineUnlock";

	public DNSScreen(ServerConnection connection, String title)
	{
		super(title, true, true, true, true);

		this.connection = connection;
		this.eventMonitor = G2Client.get().getEventMonitor();

		// With a null layout nothing here gives modalPane a size or position; it is registered for
		// this frame's component and internal-frame events.
		JPanel glassPane = (JPanel)getGlassPane();
		glassPane.setLayout(null);
		modalPane = new ModalGlassPane();
		glassPane.add(modalPane);
		addComponentListener(modalPane);
		addInternalFrameListener(modalPane);

		listeners = new ArrayList<>();
		lineDevices = new ArrayList<LineDevice>();
		dnsBlenders = new ArrayList<DNSBlender>();

		// Locale.ENGLISH fixes '.' as decimal and ',' as grouping separator whatever the default
		// locale. Rounding is HALF_EVEN: nf0 turns 1234.5 into "1,234", and nf2 turns 3 into
		// "3.00" and 3.14159 into "3.14".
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

		initWtUnit(G2Client.get().getWeightUnit());

		getServerDefaults(connection);

		Color[] colors = G2Client.get().getColors(
			new int[] { 2000074, 2000076 }
			, new int[] { SetupData.DNSSCREEN_BG, SetupData.DNSSCREEN_FG }
			);

		// hdColor is derived from the background colour, colors[0]; colors[1] is the foreground.
		hdColor = Utils.adjustColor(colors[0]);

		// Every per-layer array holds MAX_DEVICE_PANELS slots, so layer indexes run 0 to 6; an
		// index of 7 or more throws ArrayIndexOutOfBoundsException.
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

		// The middle panel is at gridx 2 and a spacer at 3 takes all extra width. The right panel
		// is at 4 with weightx 0, so it stays against the right edge at its preferred width.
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
		// These fields are only assigned inside createMiddlePanel and createRightPanel, so these
		// calls must stay after both.
		imageLabel.setVisible(false);
		lineThroughputPanel.setVisible(false);
		lineControlPanel.setVisible(false);
		trimControlPanel.setVisible(false);
		lineModeLabel.setVisible(false);
		yieldCalculatorPanel.setVisible(false);

		// Registered last, after every panel exists; the combo box is still empty at this point.
		lines.setActionCommand(LINES);
		lines.addActionListener(this);

		G2Client.get().addDatabaseListener(this);
	}

	// stacks the lock and throughput panels above the image and the trim panel below it,
	// with the line mode label centred at the bottom
	private LayoutManager middleManager = new LayoutManager()
	{
		// Components are placed through the fields in layoutContainer, not by name, so add and
		// remove need no bookkeeping; any other component added to the panel is never positioned.
		public void addLayoutComponent(String name, Component component)
		{
		}

		public void removeLayoutComponent(Component component)
		{
		}

		public Dimension preferredLayoutSize(Container container)
		{
			// Width follows the throughput panel plus insets; the height is the container's
			// current height, so this layout never asks its parent for more height.
			Dimension preferredSize = lineThroughputPanel.getPreferredSize();
			Insets insets = container.getInsets();

			return new Dimension(
				insets.left + preferredSize.width + insets.right
				, container.getHeight()
				);
		}

		public Dimension minimumLayoutSize(Container container)
		{
			// Minimum equals preferred, so the content pane cannot squeeze this column below the
			// throughput panel's width.
			return preferredLayoutSize(container);
		}

		public void layoutContainer(Container container)
		{
			Dimension preferredSize = imageLabel.getPreferredSize();

			// The image is centred vertically and the other panels are placed relative to it.
			// Example: height 600 and an image 200 high give y = 200; a 50-high throughput panel
			// then sits at 140, a 40-high lock panel at 90, and the trim panel starts at 410.
			int y = (container.getHeight() - preferredSize.height) / 2;

			imageLabel.setBounds(0, y, container.getWidth(), preferredSize.height);

			preferredSize = lineThroughputPanel.getPreferredSize();

			// Components get bounds whether visible or not; in a short container these y values
			// can go negative and the panels are clipped.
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

	private JPanel createMiddlePanel()
	{
		// middleManager is a field initializer, so it is already set here: Java runs instance
		// initializers after super(...) and before the rest of the constructor body.
		JPanel middlePanel = new JPanel(middleManager);
		middlePanel.setOpaque(false);

		lockPanel = createLockPanel();
		middlePanel.add(lockPanel);

		lineThroughputPanel = createThroughputPanel();
		middlePanel.add(lineThroughputPanel);

		// getResource returns null if the image is missing from the classpath, and ImageIcon(URL)
		// then throws NullPointerException, so the screen cannot be built without it.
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
		// Despite its name this holds only the Lines label and combo box; it becomes row 0 of
		// rightPanel.
		JPanel middlePanel = new JPanel(new GridBagLayout());
		middlePanel.setOpaque(false);

		JLabel linesLabel = new JLabel(getMsg("Lines"), SwingConstants.RIGHT);
		linesLabel.setFont(G2Prefs.LABEL_FONT);
		linesLabel.setForeground(getForeground());

		GridBagConstraints gridConstraints = new GridBagConstraints();
		gridConstraints.gridx = 0;
		gridConstraints.weightx = 0;
		gridConstraints.anchor = GridBagConstraints.LINE_END;
		gridConstraints.insets = new Insets(0, 0, 0, 3);

		middlePanel.add(linesLabel, gridConstraints);

		lines = new JComboBox<ComboItem>();
		lines.setFont(G2Prefs.LABEL_FONT);
		lines.setBackground(Color.WHITE);
		lines.setForeground(getForeground());

		gridConstraints = new GridBagConstraints();
		gridConstraints.gridx = 1;
		gridConstraints.weightx = 1;
		gridConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridConstraints.anchor = GridBagConstraints.FIRST_LINE_END;

		middlePanel.add(lines, gridConstraints);

		JPanel rightPanel = new JPanel(new GridBagLayout());
		rightPanel.setOpaque(false);

		gridConstraints = new GridBagConstraints();
		gridConstraints.gridx = 0;
		gridConstraints.gridy = 0;
		gridConstraints.weightx = 1;
		gridConstraints.weighty = 0;
		gridConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridConstraints.anchor = GridBagConstraints.FIRST_LINE_END;

		rightPanel.add(middlePanel, gridConstraints);

		// Cards are switched by the names GAUGE_PANEL and SHEET_PANEL; CardLayout shows the first
		// card added, the gauge card, until told otherwise.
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
		// The two spacers split spare height 0.8 to 1.0 around lineControlPanel; with 180 pixels
		// spare, 80 go above it and 100 below.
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

	private XCField lineVoltageField;
	private JLabel lineVoltageUnits;

	private XCField lineTargetSpeedField;
	private LineSpeed lineSpeedField;
	private JLabel lineSpeedUnits;

	private XCField lineTargetYieldField;
	private YieldTag lineYieldField;
	private JLabel lineYieldUnits;

	private JLabel lineGaugeLabel;
	private XCField lineGaugeField;
	private JLabel lineGaugeUnits;

	private JPanel createDSPanel()
	{
		// Grid columns are 0 row label, 1 target, 2 actual and 3 units; the voltage and gauge rows
		// have no target field.
		JLabel targetLabel = createLabel(getMsg("Target"), SwingConstants.LEADING);
		JLabel actualLabel = createLabel(getMsg("Actual"), SwingConstants.LEADING);

		lineVoltageLabel = createLabel(getMsg("Voltage"), SwingConstants.TRAILING);

		lineVoltageField = new XCField("", SwingConstants.TRAILING);
		lineVoltageField.setMinimumSize(new Dimension(70, 20));
		lineVoltageField.setPreferredSize(new Dimension(70, 20));
		// Only the voltage, target speed and target yield fields take mouse clicks here; the
		// actual displays and the gauge field do not.
		lineVoltageField.addMouseListener(this);

		lineVoltageUnits = createLabel(getMsg("volts"), SwingConstants.LEADING);

		JLabel speedLabel = createLabel(getMsg("Line Speed"), SwingConstants.TRAILING);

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

		// One constraints object is reused for every cell. GridBagLayout copies it on each add, so
		// later changes affect only later components, but every setting carries over, so each row
		// must reset what it changes.
		GridBagConstraints gridConstraints = new GridBagConstraints();

		gridConstraints.fill = GridBagConstraints.NONE;

		gridConstraints.insets = new Insets(0, 0, 2, 3);
		gridConstraints.anchor = GridBagConstraints.CENTER;

		gridConstraints.gridwidth = 1;
		gridConstraints.gridheight = 1;
		gridConstraints.gridx = 1;
		gridConstraints.gridy = 0;
		// weightx 1 in this header row gives columns 1 and 2 all spare width, split evenly; the
		// label and units columns keep their preferred width.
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

		// These insets, 2 above and 3 below, stay in force for the yield and gauge rows too.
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
		// weighty 1 on the yield and gauge rows shares spare height between those two rows only.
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

		// fill is still NONE from the yield units, so the gauge field keeps its 70 by 20 size
		// instead of stretching like the actual fields above.
		gridConstraints.gridx = 2;

		panel.add(lineGaugeField, gridConstraints);

		gridConstraints.fill = GridBagConstraints.BOTH;
		gridConstraints.gridx = 1;
		gridConstraints.fill = GridBagConstraints.NONE;
		gridConstraints.anchor = GridBagConstraints.WEST;
		gridConstraints.gridx = 3;

		panel.add(lineGaugeUnits, gridConstraints);

		return panel;
	}
}
