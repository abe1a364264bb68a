import com.vwp.util.BrowserLauncher;
import ui.field.DoubleField;
import ui.field.IntegerField;
import ui.html.HtmlPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Serves as both the main frame and, as a Runnable, the body of the background thread that startup
 * starts; the static instance field holds the one frame, and the nested handlers and the static
 * WaitDialog reach its private state through it or through an owner reference.
 */
public class MainWin extends JFrame implements Runnable
{
  /**
   * Written into the config file by saveConfig right after the password; loadConfig reads that
   * slot back but ignores its value.
   */
  static final int  FILE_VERSION = 94;
  
  /**
   * Row tints stored in StockItem.highlight: blue marks the block of most-used products that
   * loadProducts puts on top in sortnum mode, red marks the below-threshold products it prepends
   * as a quick filter; refreshProductList compares against ROW_BLUE by reference to keep those top
   * rows out of the quick-button bar.
   */
  static final Color ROW_BLUE = new Color(230, 230, 255);
  static final Color ROW_RED  = new Color(255, 230, 230);
  
  /**
   * Number of product image slots; loadImages tries the files 0.gif to 199.gif, and
   * StockItem.image indexes productImages directly.
   */
  final int IMAGE_COUNT = 200;
  
  /**
   * Number of on-screen keyboard cells, four rows of thirteen to match keyLabels and the 4x13 grid
   * in initUi; the cell at index KEY_COUNT-2 (50) becomes the shift toggle, so keypadButtons[50]
   * stays null.
   */
  private final int KEY_COUNT    = 52;
  
  private final int WARN_SOON    = 1;
  private final int WARN_LATE    = 2;
  private final int WARN_NONE    = 3;
  private final int SEARCH_NAME  = 2;
  private final int SEARCH_LIST  = 3;
  private final int SEARCH_CODE  = 4;
  /**
   * Values of the mode field: handleProductClick opens the edit form for MODE_NONE or MODE_EDIT,
   * adds one unit for MODE_IN and removes one for MODE_OUT; WaitDialog's setAddMode and
   * setRemoveMode switch into MODE_IN and MODE_OUT.
   */
  static final int MODE_IN      = 1;
  static final int MODE_OUT     = 2;
  static final int MODE_EDIT    = 3;
  static final int MODE_NONE    = 0;
  
  /**
   * loadProducts compares the low four bits of sortMode with SORT_SORTNUM (3) to take its
   * two-query path; its own switch maps 0 to most used, 1 to name and 2 to sortnum.
   */
  static final int SORT_USED    = 1;
  static final int SORT_NAME    = 2;
  static final int SORT_SORTNUM = 3;
  
  static final int DEFAULT_ROWS = 15;
  
  /**
   * pendingAction holds STATE_IDLE when nothing is queued; the button handler stores 2, 3 or 4
   * directly and run() resets it to STATE_IDLE after doing the job.
   */
  static final int STATE_IDLE   = 0;
  static final int STATE_BUSY   = 1;
  
  static final int ALARM_NONE  = 0;
  static final int ALARM_GROUP = 1;
  
  static final int SHOW_OFF     = 0;
  static final int SHOW_ON      = 1;
  static final int SHOW_ALT     = 2;
  static final int SHOW_EXTRA   = 3;
  
  /**
   * refreshProductList compares layoutMode with LAYOUT_SMALL to choose a three-column grid;
   * layoutMode 0 instead means the screenSize presets apply.
   */
  static final int LAYOUT_SMALL  = 1;
  static final int LAYOUT_MEDIUM = 2;
  static final int LAYOUT_LARGE  = 4;
  
  /**
   * Product shown in the edit form: handleProductClick sets it from the tapped row or scan, the
   * stock plus and minus buttons write their value into it, and a scan while the form is open
   * assigns the EAN to it; its productId is set to -1 when the form opens for a new product.
   */
  StockItem selectedProduct;
  
  /**
   * Source of all localized labels; the field initializers below call getString during
   * construction, so a key missing from the bundle makes constructing MainWin throw a
   * MissingResourceException.
   */
  ResourceBundle texts=ResourceBundle.getBundle("texts");
  
  /**
   * Job queued by the event thread for run(): 2 runs a full best-before check, 3 builds the
   * shopping list, 4 builds and prints it. run() checks it on each round of its loop and resets it
   * after the job.
   */
  private int pendingAction=STATE_IDLE;
  private boolean demoMode=false;
  /**
   * Set by sendKey while it moves focus to the target field and injects the key, so the code paths
   * that end by grabbing focus for scanField leave focus where the key must land.
   */
  private boolean suppressFocus=false;
  /**
   * True while ButtonHandler.actionPerformed is running; run() skips its periodic best-before
   * check during that time. Each early return in the handler resets it.
   */
  private boolean handlingClick=false;
  
  /**
   * When set, the exit button skips both the confirmation and saveConfig.
   */
  public  boolean exitWithoutSave=false;
  
  /**
   * Copied from uiFlags of the misc row in startup; only its low four bits are read, by
   * loadProducts, to choose the sort order.
   */
  int sortMode       = 0;
  /**
   * Persisted in the config file; 0 makes every handled event beep, and a scan that changes stock
   * beeps once more.
   */
  int clickMode      = 0;
  /**
   * Persisted layout choice: 0 uses the fixed screenSize presets and shows the on-screen keyboard
   * with overlay panels; any other value uses windowWidth by windowHeight, a three-column product
   * grid and no keyboard.
   */
  int layoutMode     = 0;
  /**
   * Preset for layoutMode 0 in applyWindowSize: 1 gives 800x480, 2 gives 800x600, 3 gives 1024x600
   * with three product columns; any other value gives 640x480.
   */
  int screenSize     = 0;
  int windowWidth    = 640;
  int windowHeight   = 480;
  /**
   * Day counts used by checkBestBefore: entries dated before now plus prewarnDays get a first
   * warning, entries before now plus expiryDays a second one; both come from the misc row, and
   * expiryDays 0 turns the second stage off.
   */
  int prewarnDays    = 5;
  int expiryDays     = 0;
  /**
   * Caps the rows returned by reloadProducts and by the name search; read from the config file and
   * saved back with it.
   */
  int resultLimit    = 20;
  /**
   * Read from the misc row; checkBestBefore does nothing unless bit 0 is set.
   */
  int bestBeforeFlags= 7;
  
  /**
   * Folder for product images; when it holds more than one character loadImages reads n.gif from
   * it instead of from the classpath.
   */
  String imagePath="";
  
  /**
   * Modal, undecorated date picker built in initDialog; showBestBeforeInput places and opens it,
   * and the ok and deactivate handlers close it.
   */
  private JDialog   calendarDialog=new JDialog();
  private JPanel   calendarPanel=new JPanel();
  private JPanel   calendarButtonPanel=new JPanel();
  private JButton  okButton       =new JButton(texts.getString("ok"));
  private JButton  deactivateButton=new JButton(texts.getString("deactivate"));
  private JButton  bestBeforeButton=new JButton(texts.getString("bb"));
  private net.sf.nachocalendar.components.DatePanel calendar;
  
  /**
   * Product and its average shelf-life offset in seconds, captured by showBestBeforeInput for the
   * okButton and deactivateButton handlers; the ok handler resets both to -1.
   */
  private int bestBeforeProductId=-1;
  private int bestBeforeAverage  =-1;
  
  /**
   * lastGroupIndex is the previous selection of productGroupCombo, so its handler can tell a
   * switch from index 0 to a group apart from a switch back; lastSubGroupAlarm keeps the product's
   * own threshold while a group threshold is shown.
   */
  private int lastGroupIndex=0;
  private int lastSubGroupAlarm=0;
  
  ImageIcon      logoIcon;
  private ImageIcon   shiftIcon;
  private ImageIcon   shiftIconRed;
  
  /**
   * Indexed by StockItem.image; loadImages leaves a slot null when its file is missing or
   * unreadable.
   */
  ImageIcon[] productImages=new ImageIcon[IMAGE_COUNT];
  ImageIcon   clockIcon;
  
  /**
   * Two stores: database holds every table used here, localDatabase is used only for the ean
   * table. EAN lookups try localDatabase first and fall back to database, and new mappings are
   * written to both.
   */
  DbWorker database    =new SqlWorker2();
  DbWorker localDatabase=new SqlWorker();
  
  /**
   * Set once in main; handlers and dialogs use it to reach the frame.
   */
  static MainWin instance;
    
  /**
   * One listener for nearly every button, combo box, scanField, passwordField and the calendar; it
   * dispatches on the event source.
   */
  ButtonHandler     buttonHandler=new ButtonHandler();
  FocusHandler     focusHandler =new FocusHandler();
  private SearchKeyListener searchKeyListener=new SearchKeyListener(this);
  private WindowCloseListener windowCloseListener=new WindowCloseListener(this);
  
  private JLabel statusLabel=new JLabel();
  private JPanel keyboardPanel=new JPanel();
  
  private JPanel numberPanel  =new JPanel();
  JPanel categoryPanel=new JPanel();
  private JPanel mainPanel    =new JPanel();
  private JPanel categoryTopPanel=new JPanel();
  private JPanel buttonPanel=new JPanel();
  
  private JPanel helpPanel    =new JPanel();
  private JPanel helpButtonPanel=new JPanel();
  private JPanel quickButtonPanel=new JPanel();
  /**
   * Grid of productBar: applyWindowSize sets its column count and refreshProductList its row count
   * for the current list.
   */
  GridLayout  productGridLayout;
  private HtmlPane    helpView=new HtmlPane("KaufKauf HelpPanel", true, false);
 
  /**
   * productBar holds one ItemPanel per product; productBarScroll is the scroll pane's view, and
   * switchPanel swaps productBar out of it for an overlay panel and back.
   */
  JPanel productBar     =new JPanel();
  JPanel productBarScroll    =new JPanel();
  JPanel statusPanel =new JPanel();
  
  /**
   * Keys by index: 11 backspace, 12 up, 25 down, 38 left, 51 right, 37 enter, 49 delete; every
   * other index types the first character of its keyLabels entry.
   */
  private JButton[]  keypadButtons    =new JButton[KEY_COUNT];
  /**
   * Buttons labeled 2 to 9 at indices 0 to 7; after a product is added, the button labeled n adds
   * n-1 more to lastProduct, so the total added equals n.
   */
  private JButton[]  quantityButtons  =new JButton[8];
  JButton        exitButton        =new JButton("X");
  private JButton   infoButton        =new JButton("i");
  private JButton   configButton      =new JButton();
  private JButton   helpButton        =new JButton("?");
  /**
   * Add-mode toggle; its selected state also makes reloadProducts prepend the red below-threshold
   * quick filter.
   */
  JToggleButton  addModeButton     =new JToggleButton(texts.getString("add"));
  
  /**
   * Mirror of add mode for run(), which leaves add mode after ten minutes without activity.
   */
  private boolean addMode=false;
  
  private JToggleButton  removeModeButton  =new JToggleButton(texts.getString("rem"));
  private JToggleButton  shiftButton;
  private JButton   listButton        =new JButton(texts.getString("list"));
  private JButton   searchButton      =new JButton(texts.getString("search"));
  private JButton  groupsButton       =new JButton(texts.getString("groups"));
  private ComboItemModel subCategoryModel=new ComboItemModel();
  private ComboItemModel productGroupModel=new ComboItemModel();
  /**
   * Selected index equals the cat1 value stored with a product; the last entry of
   * mainCategoryNames means show all.
   */
  FilteredComboBox categoryCombo=new FilteredComboBox();
  JComboBox subCategoryCombo   =new JComboBox(subCategoryModel);
  JComboBox productGroupCombo  =new JComboBox(productGroupModel);
  private JScrollPane productScroll   =new JScrollPane();
  
  /**
   * Labels of the 52 keyboard cells, row by row; empty labels belong to cells that get icons in
   * initUi or to the shift cell, and a letter is typed lowercase unless shift is on.
   */
  private final String[] keyLabels={
      "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "ß", "", "",
      "Q", "W", "E", "R", "T", "Z", "U", "I", "O", "P", "Ü", "+", "",
      "A", "S", "D", "F", "G", "H", "J", "K", "L", "Ö", "Ä", "", "",
           "Y", "X", "C", "V", "B", "N", "M", ",", "-", " ", "Entf", "", ""};
  
  /**
   * Position in this array is the cat1 value stored in the main table; the final entry is the
   * show-all choice and has no row in subCategoryNames.
   */
  final String[] mainCategoryNames={
          texts.getString("m01"),//    0
          texts.getString("m02"),//    1
          texts.getString("m03"),//    2
          texts.getString("m04"),//    3
          texts.getString("m05"),//    4
          texts.getString("m06"),//    5
          texts.getString("m07"),//    6
          texts.getString("m08"),//    7
          texts.getString("m09"),//    8
          texts.getString("m10"),//    9
          texts.getString("m11"),//   10
          texts.getString("m12"),//   11
          texts.getString("m13"),//   12
          texts.getString("m14"),//   13
          texts.getString("m15"),//   14
          texts.getString("m16"),//   15
          texts.getString("m17"),//   16
          texts.getString("m18"),//   17
          texts.getString("m19"),//   18
          texts.getString("m20"),//   19
          texts.getString("m21"),//   20
          texts.getString("m22"),//   21
          texts.getString("m23"),//   22
          texts.getString("m24"),//   23
          texts.getString("m25"),//   24
          texts.getString("m26"),//   25
          texts.getString("all") //   26
  };
 
  /**
   * One row per main category, indexed by cat1, with the position inside a row as cat2. Each row
   * ends with an all entry, so a row of length 2 holds a single real subcategory, which the
   * handlers select automatically.
   */
  final String[][] subCategoryNames={
  		  
  // m01
          {texts.getString("s0101"),  	// 0
      	   texts.getString("s0102"),  	// 1
      	   texts.getString("s0103"),	// 2
      	   texts.getString("s0104"),	// 3
      	   texts.getString("s0105"),	// 4
      	   texts.getString("s0106"),	// 5
      	   texts.getString("s0107"),   // 6
           texts.getString("all")},   // 7 ------------------------------------------------------------
      
   // m02
          {texts.getString("s0201"),   // 0
      	   texts.getString("s0202"),   // 1
      	   texts.getString("s0203"),   // 2
      	   texts.getString("s0204"),   // 3
      	   texts.getString("s0205"),   // 4
      	   texts.getString("s0206"),   // 5
      	   texts.getString("s0207"),   // 6
      	   texts.getString("s0208"),   // 7
      	   texts.getString("s0209"),   // 8
           texts.getString("all")},    // 9 ------------------------------------------------------------
          
   // m03
          {texts.getString("s0301"),    // 0
           texts.getString("s0302"),   // 1
           texts.getString("s0303"),   // 2
           texts.getString("all")},    // 3  ------------------------------------------------------------
          
   // m04
          {texts.getString("s0401"),   // 0
           texts.getString("s0402"),   // 1
           texts.getString("s0403"),   // 2
           texts.getString("all")},    // 3 ------------------------------------------------------------
          
   // m05
          {texts.getString("m05"),     // 0
           texts.getString("all")},    // 1 ------------------------------------------------------------

  // m06
          {texts.getString("s0601"),  // 0
           texts.getString("s0602"),  // 1
           texts.getString("s0603"),  // 2
           texts.getString("s0604"),  // 3
           texts.getString("all")},   // 4 ------------------------------------------------------------

   // m07
          {texts.getString("s0701"),  // 0
           texts.getString("s0702"),  // 1
           texts.getString("s0703"),  // 2
           texts.getString("s0704"),  // 3
           texts.getString("s0705"),  // 4
           texts.getString("s0706"),  // 5
          texts.getString("s0707"),  // 6
          texts.getString("s0708"),  // 7
          texts.getString("s0709"),  // 8
          texts.getString("s0710"),  // 9 
          texts.getString("s0711"),  // 10
          texts.getString("all")},   // 11 ------------------------------------------------------------

    // m08
          {texts.getString("s0801"),  // 0
           texts.getString("s0802"),  // 1
           texts.getString("s0803"),  // 2
           texts.getString("s0804"),  // 3
           texts.getString("s0805"),  // 4
           texts.getString("s0806"),  // 5
           texts.getString("s0807"),  // 6
           texts.getString("s0808"),  // 7
           texts.getString("s0809"),  // 8
           texts.getString("s0810"),  // 9
           texts.getString("s0811"),  // 10
           texts.getString("s0812"),  // 11
           texts.getString("s0813"),  // 12
           texts.getString("all")},   // 13 ------------------------------------------------------------

    // m09
          {texts.getString("s0901"),  // 0
           texts.getString("s0902"),  // 1
           texts.getString("s0903"),  // 2
           texts.getString("s0904"),  // 3
           texts.getString("s0905"),  // 4
           texts.getString("s0906"),  // 5
           texts.getString("s0907"),  // 6
           texts.getString("s0908"),  // 7
           texts.getString("all")},   // 8 ------------------------------------------------------------

      // m10
          {texts.getString("s1001"),  // 0
           texts.getString("s1002"),  // 1
           texts.getString("s1003"),  // 2
           texts.getString("s1004"),  // 3
           texts.getString("s1005"),  // 4
           texts.getString("s1006"),  // 5
           texts.getString("all")},   // 6 ------------------------------------------------------------

      // m11
          {texts.getString("s1101"),  // 0
           texts.getString("s1102"),  // 1
           texts.getString("s1103"),  // 2
           texts.getString("s1104"),  // 3
           texts.getString("s1105"),  // 4
           texts.getString("s1106"),  // 5
           texts.getString("all")},   // 6 ------------------------------------------------------------

    // m12
          {texts.getString("s1201"),  // 0
           texts.getString("s1202"),  // 1
           texts.getString("s1203"),  // 2
           texts.getString("s1204"),  // 3
           texts.getString("s1205"),  // 4
           texts.getString("s1206"),  // 5
           texts.getString("s1207"),  // 6
           texts.getString("s1208"),  // 7
           texts.getString("s1209"),  // 8
           texts.getString("s1210"),  // 9
           texts.getString("s1211"),  // 10
           texts.getString("s1212"),  // 11
           texts.getString("s1213"),  // 12
           texts.getString("all")},   // 13 ------------------------------------------------------------

    // m13
          {texts.getString("s1301"),   // 0
           texts.getString("s1302"),   // 1
           texts.getString("s1303"),   // 2
           texts.getString("s1304"),   // 3
           texts.getString("s1305"),   // 4
           texts.getString("s1306"),   // 5
           texts.getString("s1307"),   // 6
           texts.getString("s1308"),   // 7
           texts.getString("s1309"),   // 8
           texts.getString("s1310"),   // 9
           texts.getString("s1311"),   // 10
           texts.getString("s1312"),   // 11
           texts.getString("s1313"),   // 12
           texts.getString("s1314"),   // 13
           texts.getString("all")},    // 14 ------------------------------------------------------------

    // m14
          {texts.getString("s1401"),  // 0
           texts.getString("s1402"),  // 1
           texts.getString("s1403"),  // 2
           texts.getString("s1404"),  // 3
           texts.getString("s1405"),  // 4
           texts.getString("s1406"),  // 5
           texts.getString("s1407"),  // 6
           texts.getString("s1408"),  // 7
           texts.getString("s1409"),  // 8
           texts.getString("s1410"),  // 9
           texts.getString("all")},   // 10 ------------------------------------------------------------

    // m15
          {texts.getString("s1501"),  // 0
           texts.getString("s1502"),  // 1
           texts.getString("s1503"),  // 2
           texts.getString("s1504"),  // 3
           texts.getString("all")},   // 4 ------------------------------------------------------------

   // m16
          {texts.getString("s1601"),  // 0
           texts.getString("s1602"),  // 1
           texts.getString("s1603"),  // 2
           texts.getString("s1604"),  // 3
           texts.getString("s1605"),  // 4
           texts.getString("s1606"),  // 5
           texts.getString("s1607"),  // 6
           texts.getString("s1608"),
           texts.getString("s1609"),
           texts.getString("s1610"),
           texts.getString("s1611"),
           texts.getString("s1612"),
           texts.getString("s1613"),
           texts.getString("s1614"),
           texts.getString("s1615"),
           texts.getString("all")
          },   // 15  ------------------------------------------------------------

    // m17
          {texts.getString("s1701"),  // 0
           texts.getString("s1702"),  // 1
           texts.getString("s1703"),  // 2
           texts.getString("s1704"),  // 3
           texts.getString("s1705"),  // 4
           texts.getString("s1706"),  // 5
           texts.getString("s1707"),  // 6
           texts.getString("all")},   // 7 ------------------------------------------------------------

    // m18
          {texts.getString("s1801"),  // 0
           texts.getString("s1802"),  // 1
           texts.getString("s1803"),  // 2
           texts.getString("s1804"),  // 3
           texts.getString("s1805"),  // 4
           texts.getString("s1806"),  // 5
           texts.getString("all")},   // 6 ------------------------------------------------------------

    // m19
          {texts.getString("s1901"),  // 0
           texts.getString("s1902"),  // 1
           texts.getString("s1903"),  // 2
           texts.getString("s1904"),  // 3
           texts.getString("all")},   // 4 ------------------------------------------------------------

    // m20
          {texts.getString("s2001"),  // 0
           texts.getString("s2002"),  // 1
           texts.getString("s2003"),  // 2
           texts.getString("s2004"),  // 3
           texts.getString("all")},   // 4 ------------------------------------------------------------

    // m21
          {texts.getString("s2101"),  // 0
           texts.getString("s2102"),  // 1
           texts.getString("s2103"),  // 2
           texts.getString("s2104"),  // 3
           texts.getString("s2105"),  // 4
           texts.getString("s2106"),  // 5
           texts.getString("s2107"),  // 6
           texts.getString("s2108"),  // 7
           texts.getString("s2109"),  // 8
           texts.getString("all")},   // 9 ------------------------------------------------------------

    // m22
          {texts.getString("s2201"),  // 0
           texts.getString("s2202"),  // 1
           texts.getString("s2203"),  // 2
           texts.getString("all")},   // 3 ------------------------------------------------------------

    // m23
          {texts.getString("s2301"),  // 0
           texts.getString("s2302"),  // 1
           texts.getString("s2303"),  // 2
           texts.getString("s2304"),  // 3
           texts.getString("all")},   // 4 ------------------------------------------------------------

     // m24
          {texts.getString("s2401"),  // 0
           texts.getString("s2402"),  // 1
           texts.getString("s2403"),  // 2
           texts.getString("s2404"),  // 3
           texts.getString("s2405"),  // 4
           texts.getString("s2406"),  // 5
           texts.getString("s2407"),  // 6
           texts.getString("s2408"),  // 7
           texts.getString("s2409"),  // 8
           texts.getString("s2410"),  // 9
           texts.getString("s2411"),  // 10
           texts.getString("s2412"),  // 11
           texts.getString("s2413"),  // 12
           texts.getString("s2414"),  // 13
           texts.getString("s2415"),  // 14
           texts.getString("all")},   // 15 ------------------------------------------------------------

    // m25
          {texts.getString("m25"),    // 0
           texts.getString("all")},   // 1 ------------------------------------------------------------

    // m26
          {texts.getString("s2601"),  // 0
           texts.getString("s2602"),  // 1
           texts.getString("s2603"),  // 2
           texts.getString("s2604"),  // 3
           texts.getString("s2605"),  // 4
           texts.getString("s2606"),  // 5
           texts.getString("all")}};  // 6 ------------------------------------------------------------
          
  /**
   * EAN of a scanned but unknown code, kept until the user taps a product in add or remove mode;
   * handleProductClick then stores the mapping via recordEan. runSyncAction and
   * runSyncActionRemote clear it under syncLock.
   */
  private String   pendingEan="";
  /**
   * Model behind the product grid; row numbers passed to handleProductClick and stored in
   * productIndex index into it.
   */
  private DefaultListModel productList=null;
  private int        mode=MODE_NONE;
  /**
   * Database idx of the product in the edit form; a negative value makes handleProductButton
   * insert a new row instead of updating.
   */
  private int        currentProductId=0;
  /**
   * Last product written by updateProduct, used so that repeated writes for the same product raise
   * its used count only once.
   */
  private int        lastUpdatedId=0;
  /**
   * Row of the edited product in productList, or -1 when the form was opened from a scan or
   * search; handleProductButton only mirrors saved values into the list when it is non-negative.
   */
  private int        productIndex;
  /**
   * Image slot chosen for the edited product; IconPickerDialog writes it and the save paths store
   * it.
   */
  int       currentImageIndex=0;
  
  private JButton       deleteEanButton     =new JButton(texts.getString("del"));
  private JPanel       productFormPanel   =new JPanel();
  private JPanel       scanPanel          =new JPanel();
  private JTextField    nameField          =new JTextField();
  private JTextField    eanField           =new JTextField();
  private JTextField    scanField          =new JTextField();
  private IntegerField     stockSpinner       =new IntegerField(0, 4, 0, 100);
  private IntegerField     sortSpinner        =new IntegerField(0, 4, 0, 500);
  private DoubleField   priceSpinner       =new DoubleField(2);
  IntegerField     alarmSpinner       =new IntegerField(0, 4, 0, 99);
  private JLabel        nameLabel          =new JLabel();
  private JLabel        eanLabel           =new JLabel("EAN:");
  private JLabel        stockLabel         =new JLabel();
  private JButton       stockPlusButton    =new JButton("+");
  private JButton       alarmPlusButton    =new JButton("+");
  private JLabel        alarmLabel         =new JLabel();
  private JButton      stockMinusButton   =new JButton("-");
  private JButton       alarmMinusButton   =new JButton("-");
  private JButton       productImageButton =new JButton();
  private JPanel        emptyPanel         =new JPanel();
  private JButton      okProductButton    =new JButton(texts.getString("ok"));
  private JButton    cancelProductButton=new JButton();
  private JButton      deleteProductButton=new JButton(texts.getString("del"));
  private JButton      moveProductButton  =new JButton(texts.getString("emove"));
  private JCheckBox     notInListBox       =new JCheckBox(texts.getString("enotinlist"));
  private JCheckBox     favoriteBox        =new JCheckBox(texts.getString("efavorit"));
  private JButton  nextButton         =new JButton("->");
  private JButton  prevButton         =new JButton("<-");
  private JButton  closeHelpButton    =new JButton("X");
  private JPanel   shoppingPanel      =new JPanel();
  private JPanel   shoppingButtonPanel=new JPanel();
  private JButton      printButton        =new JButton(texts.getString("print"));
  private JButton      okListButton       =new JButton(texts.getString("ok"));
  private JButton    cancelListButton   =new JButton(texts.getString("cancel"));
  private ShoppingListPanel shoppingListPanel=new ShoppingListPanel();
  private JPanel   searchTopPanel     =new JPanel();
  private JPanel    productGridPanel   =new JPanel();
  private JTextField    searchField        =new JTextField();
  private JButton   cancelAccountButton=new JButton(texts.getString("cancel"));
  private JPanel    accountPanel       =new JPanel();
  private JTextField    userField          =new JTextField();
  private JPasswordField passwordField     =new JPasswordField();
  private JButton  loginButton        =new JButton(texts.getString("ok"));
  private JButton  infoLinkButton     =new JButton(texts.getString("info"));
  private JButton  registerButton     =new JButton(texts.getString("register_new"));
  /**
   * Last component other than scanField that gained focus; sendKey delivers on-screen keyboard
   * input to it.
   */
  private JComponent   lastFocused;
  
  JPanel        searchPanel       =new JPanel();
  /**
   * Created in startup; supplies the product groups and their thresholds to the edit form and
   * fills productGroupModel.
   */
  ProductGroupPanel alarmGroups    =null;
  
  Toolkit toolkit=getToolkit();
  
  /**
   * True while the edit form is open: a scan then assigns its EAN to the shown product rather than
   * changing stock, and the best-before button stays disabled. switchPanel(false) resets it.
   */
  private boolean bestBeforeMode=false;
  
  /**
   * While either is set, ButtonHandler does not pull focus back to scanField at the end of an
   * event, so typing into the search field or list notes continues.
   */
  private boolean searchActive=false;
  private boolean searchRequested=false;
  /**
   * Whether the quantity bar (add mode) or the quick-button bar (remove mode) should be shown;
   * switchPanel hides them while an overlay uses the bottom of the window and restores them
   * afterwards.
   */
  private boolean statusBarVisible=false;
  private boolean altBarVisible=false;
  
  JPanel         categoryEditPanel   =new JPanel();
  FilteredComboBox  subCategorySelect   =new FilteredComboBox();
  private ComboItemModel subCategoryMoveModel  =new ComboItemModel();
  
  private JComboBox subCategoryMoveCombo=new JComboBox(subCategoryMoveModel);
  private JPanel    moveButtonPanel    =new JPanel();
  private JButton  cancelMoveButton   =new JButton(texts.getString("cancel"));
  private JButton   moveButton         =new JButton(texts.getString("move"));
  private JLabel  currentCategoryLabel   =new JLabel();
  private JLabel  currentSubCategoryLabel=new JLabel();
  
  /**
   * sendKey drops a key that arrives within 50 ms of the previous one.
   */
  private long  lastKeyTime     =System.currentTimeMillis();
  /**
   * Last add activity; run() turns add mode off once this is more than ten minutes old.
   */
  private long lastActivityTime=System.currentTimeMillis();
  
  /**
   * Product that received the last added unit; the quantity buttons add to it and setAddMode
   * clears it.
   */
  private StockItem lastProduct=null;
  /**
   * Serializes the WaitDialog workers and guards the clearing of pendingEan.
   */
  private Object syncLock=new Object();
  
  /**
   * Runs sqlSelect with an ORDER BY taken from the low four bits of sortMode and returns the rows
   * as StockItems, or null when the query fails or the bits hold no known order. In sortnum mode
   * (3) it makes two queries, the ten most used products tinted blue followed by the products by
   * name, and limitResults does not apply; otherwise 0 orders by use, 1 by name, 2 by sortnum,
   * with LIMIT resultLimit when limitResults is set. Example: sortMode 0x12 and resultLimit 20
   * give "SELECT * FROM main  ORDER BY sortnum LIMIT 20".
   */
  private DefaultListModel loadProducts(String sqlSelect,
  		                      boolean limitResults, boolean quickFilter)
  {
    DefaultListModel quickList=null;
    DefaultListModel result=null;
    String sqlOrderBy;
    StringBuffer query;
        
    // The quick filter lists, tinted red, every product at or below its threshold with
    // non-negative stock, without bit 0 of notinlist set and in no product group; these rows come
    // before the normal result, so a product can appear in both parts.
    if(quickFilter)
    {
    	// check for quick filter before final statement has been appended
      switch(sortMode & 0x0F)
      {
        case 0: sqlOrderBy=" ORDER BY used DESC"; break;
        case 1:
        case 3: sqlOrderBy=" ORDER BY name"; break;
        case 2: sqlOrderBy=" ORDER BY sortnum"; break;
        default: return null;
      }
    	quickList=database.query(1, "SELECT * FROM main" +
    			" WHERE bestand<=thres AND bestand>=0 AND (notinlist & 1)=0 AND prodgroup<0 "+sqlOrderBy);    	
    	if(quickList!=null) for(int i=0;i<quickList.size();i++)
      	((StockItem)quickList.elementAt(i)).highlight=ROW_RED;
    }
    
    if((sortMode & 0xF)==MainWin.SORT_SORTNUM)
    {
      DefaultListModel mostUsed;
      DefaultListModel byName;
      
      // put the 10 most used products on top
      query=new StringBuffer(sqlSelect+" ORDER BY used DESC, name LIMIT 10");
      mostUsed=database.query(1, query.toString());
      if(mostUsed!=null) for(int i=0;i<mostUsed.size();i++)
        ((StockItem)mostUsed.elementAt(i)).highlight=ROW_BLUE;      
      
      // append the products sorted by name
      query=new StringBuffer(sqlSelect+" ORDER BY name");
      byName=database.query(1, query.toString());     
      if(mostUsed==null) 
      	result=byName;
      else if(byName==null) 
      	result=mostUsed;
      else 
      {
        // The by-name rows are appended only when there are more than ten of them; otherwise the
        // result is just the most-used block.
        if(byName.size()>10) for(int i=0;i<byName.size();i++)
          mostUsed.addElement(byName.elementAt(i));
        result=mostUsed;
      }
    }
    else
    {
      switch(sortMode & 0x0F) // sort_mode is set in startup()
      {
        case 0: sqlOrderBy=" ORDER BY used DESC"; break;
        case 1: sqlOrderBy=" ORDER BY name"; break;
        case 2: sqlOrderBy=" ORDER BY sortnum"; break;
        default: return null;
      }
      
      // LIMIT is appended after ORDER BY, as SQL requires.
      if(limitResults)
        sqlOrderBy+=" LIMIT "+resultLimit;
      
      query=new StringBuffer(sqlSelect+" "+sqlOrderBy);
      result=database.query(1, query.toString());
    }
    
    // When either part is missing the other is returned alone; otherwise the normal rows are
    // appended to the red quick-filter rows.
    if(quickList==null || result==null)
    {
      if(quickList!=null) return quickList; else return result;
    }     
    else
    {
      for(int i=0;i<result.size();i++)
        quickList.addElement(result.elementAt(i));
      return quickList;
    }
  }
  
  /**
   * Rebuilds the search grid from searchField: with fewer than two characters it just empties the
   * grid, with exactly two it matches names starting with the text, with three or more names
   * containing it anywhere, each time at most resultLimit rows with non-negative stock. Each hit
   * becomes a CategoryRow, and the text is escaped with sqlQuote before it goes into the LIKE
   * pattern.
   */
  private void refreshSearchResults()
  {
    DefaultListModel found;
    
    productGridPanel.removeAll();
    
    if(searchField.getText().length()>=2) 
    {
      setStatus(1, "Suche...");
      
      if(searchField.getText().length()==2) 
      {
        found=database.query(1, 
          "SELECT * FROM main WHERE bestand>=0 AND name LIKE '"+sqlQuote(searchField.getText())+
          "%' LIMIT "+resultLimit);
      } 
      else 
      {
        found=database.query(1, 
        	"SELECT * FROM main WHERE bestand>=0 AND name LIKE '%"+sqlQuote(searchField.getText())+
        	"%' LIMIT "+resultLimit);
      }
      
      if(found!=null && found.size()>0) 
        for(int i=0;i<found.size();i++)
        {
          StockItem product=(StockItem)found.elementAt(i);
          productGridPanel.add(new CategoryRow(product));
        }
      
      setStatus(3, null);
    }
    
    productGridPanel.revalidate();
    productGridPanel.repaint();    
  }
  
  /**
   * Loads the unfiltered product list, limited to resultLimit and with the red quick filter on top
   * while add mode is selected, and redraws the grid; on failure it shows the database status in
   * an error dialog. When addRecentProducts is true and loading worked, the main controls are
   * enabled.
   */
  private void reloadProducts(boolean addRecentProducts)
  {
    productList=loadProducts("SELECT * FROM main",
                             true, addModeButton.isSelected());
    
    refreshProductList(productList);
    
    if(productList==null) 
    {
      JOptionPane.showMessageDialog(this,
        texts.getString("cant_access_data")+":\n"+database.status,
        texts.getString("error"), JOptionPane.ERROR_MESSAGE);
    } 
    else 
    {
    	if(addRecentProducts) 
    		setControlsEnabled(true);
    }
  }
  
  /**
   * Shows every product whose cat1 equals the main category selected in categoryCombo, without a
   * row limit; a failed query is printed and shown in a dialog, and the grid is redrawn empty.
   */
  private void reloadByCategory()
  {
    int catIndex=categoryCombo.getSelectedIndex();
    
    productList=loadProducts("SELECT * FROM main WHERE cat1="+catIndex,false,false);
    
    if(productList==null) 
    {
      System.out.println(texts.getString("cant_access_data")+":\n"+database.status);
      JOptionPane.showMessageDialog(instance,
        texts.getString("cant_access_data")+":\n"+database.status,
        texts.getString("error"), JOptionPane.ERROR_MESSAGE);
    }
    
    refreshProductList(productList);
  }
  
  /**
   * Feeds an on-screen key to the last focused field through the focus manager. A positive vkCode
   * is sent as a press and release pair; otherwise the first character of label is sent as a typed
   * character, as is when shift is selected and lowercased when not. Example: the "Ü" cell with
   * shift off types ü. Nothing is sent when no field has had focus or the previous key came less
   * than 50 ms earlier.
   */
  private void sendKey(int vkCode, String label)
  {
    if(lastFocused==null) 
    	return;
    if(lastKeyTime+50>System.currentTimeMillis()) 
    	return;
    
		// Focus moves back to the target first, because clicking the on-screen button can take
		// focus away from it.
		suppressFocus=true;
    lastFocused.grabFocus();
    
    // KeyEvent.VK_UNDEFINED is 0, so cells that type a character take the else branch.
    if(vkCode>0) 
    {
      KeyEvent ke=new KeyEvent(
        lastFocused, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
        0, vkCode, KeyEvent.CHAR_UNDEFINED);      
      KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(ke);
      
      ke=new KeyEvent(
        lastFocused, KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
        0, vkCode, KeyEvent.CHAR_UNDEFINED);      
      KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(ke);
    } 
    else 
    {
      KeyEvent ke;
      
      if(shiftButton.isSelected())
      {
        ke=new KeyEvent(
          lastFocused, KeyEvent.KEY_TYPED, System.currentTimeMillis(),
          0, 0, label.toCharArray()[0]);            
      } 
      else 
      {
      	ke=new KeyEvent(
      	  lastFocused, KeyEvent.KEY_TYPED, System.currentTimeMillis(),
      	  0, 0, label.toLowerCase().toCharArray()[0]);      
      }
      KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(ke);
    }
    
    // Typed characters produce no key release, so SearchKeyListener would not fire for them; the
    // search results are refreshed here instead.
    if(lastFocused==searchField) refreshSearchResults();
    
  	suppressFocus=false;  
    lastKeyTime=System.currentTimeMillis();
  }
  
  /**
   * Like reloadByCategory, but also filters on the cat2 selected in subCategoryCombo.
   */
  private void reloadBySubcategory()
  {
    int supIndex=categoryCombo.getSelectedIndex();
    int subIndex=subCategoryCombo.getSelectedIndex();
    
    productList=loadProducts("SELECT * FROM main WHERE cat1="+supIndex+" AND cat2="+subIndex,false,false);
    
    if(productList==null) 
    {
      System.out.println(texts.getString("cant_access_data")+":\n"+database.status);
      JOptionPane.showMessageDialog(instance,
      	texts.getString("cant_access_data")+":\n"+database.status,
        texts.getString("error"), JOptionPane.ERROR_MESSAGE);
    }
    
    refreshProductList(productList);
  }
      
    /**
     * Shows the red shift icon while shift is active; switchPanel turns shift on whenever an
     * overlay opens, so the first typed letter comes out uppercase, and ButtonHandler releases
     * shift after the next button other than enter.
     */
    private void setShiftIcon(boolean isActive)
    {
        if (shiftButton == null) return;
        if (isActive) shiftButton.setIcon(shiftIconRed);
        else shiftButton.setIcon(shiftIcon);
        shiftButton.setSelected(isActive);
    }

    /**
     * Clears any pending EAN, then opens a modal WaitDialog that switches add mode on or off; the
     * call returns only after the dialog's worker has applied the change and disposed the dialog.
     */
    private void runSyncAction(boolean active) {
    synchronized(syncLock)
    {
      pendingEan="";
    }
    new WaitDialog(this, this, texts.getString("please_wait"), texts.getString("db_access"), 1, active);    
  }
  
  /**
   * Same as runSyncAction, for remove mode (WaitDialog task 2).
   */
  private void runSyncActionRemote(boolean active) {
    synchronized(syncLock)
    {
      pendingEan="";
    }
    new WaitDialog(this, this, texts.getString("please_wait"), texts.getString("db_access"), 2, active);    
  }

  /**
   * Formats thousandths of a euro as euros and cents with a decimal comma, truncating below one
   * cent. Example: 2495 gives euro 2, remainder 495, cents 49, so "2,49"; 1050 gives "1,05"
   * through the leading-zero branch.
   */
  private String formatPrice(int milli) 
  {
    String result="";
    int euro=milli/1000;
    result=euro+",";
    milli=milli-euro*1000;
    milli=milli/10;
    if(milli>=10) 
    	result+=milli;
    else 
    	result+="0"+milli;
    return result;
  }
  
  /**
   * Fills the shopping-list panel and shows it. The header lists ungrouped products at or below
   * their threshold, then, after a separator, each product group whose members' summed stock is at
   * or below the group threshold; the body is the saved note text from the misc table. run() calls
   * this for pendingAction 3 and 4.
   */
  private void printShoppingList()
  {
    String text="";
    boolean startedShopGroups=false;
    
    setControlsEnabled(false);
    
    // fetch regular products
    
    DefaultListModel lowProducts=database.query(1, 
    	"SELECT * FROM main WHERE"+
    	  " bestand<=thres AND bestand>=0 AND (notinlist & 1)=0 AND prodgroup<0"+
    	  " AND (justbought<'"+(System.currentTimeMillis()/1000-10*60*60)+"' OR justbought IS NULL)"+
    	  " ORDER BY name, cat1 DESC");
    
    // The query above skips products whose justbought time is later than now minus 36,000 seconds
    // (ten hours) and keeps rows where it is NULL. Each hit becomes a line such as "Milk (1/2)"
    // for stock 1 and threshold 2.
    if(lowProducts!=null && lowProducts.size()>0)
      for(int i=0;i<lowProducts.size();i++)
      {
        StockItem product=(StockItem)lowProducts.elementAt(i);
        text+=product.name+" ("+product.stock+"/"+product.threshold+")";
        // A price is appended only above 10 thousandths of a euro, so an unset price of 0 is not
        // printed.
        if(product.milliEuro>10) 
          text+=" - € "+formatPrice(product.milliEuro);
        text+="\r\n";
      }
    
    // fetch shop group products
    
    DefaultListModel groupProducts=
    		database.query(9, "SELECT * FROM prodgroup ORDER BY name, cat1 DESC");
    
    // Group members are filtered like single products but without the threshold test; only the
    // group's total counts.
    if(groupProducts!=null && groupProducts.size()>0)
      for(int i=0;i<groupProducts.size();i++)
      {
        ProductGroup group=(ProductGroup)groupProducts.elementAt(i);
        DefaultListModel pieces=database.query(1,
          "SELECT * FROM main WHERE bestand>=0 AND (notinlist & 1)=0 AND prodgroup='"+
          group.idx+"' AND (justbought<'"+(System.currentTimeMillis()/1000-10*60*60)+
          "' OR justbought IS NULL) ORDER BY name, cat1 DESC");
        if(pieces!=null && pieces.size()>0)
        {
          int overallPieces=0;
          for(int j=0;j<pieces.size();j++) 
            overallPieces+=((StockItem)pieces.elementAt(j)).stock;          
          // Example: members with stock 1 and 0 against a group threshold of 2 give the line "name
          // (1/2)"; the "==========" separator is written once, before the first such group.
          if(overallPieces<=group.thres)
          {
            if(!startedShopGroups) 
            {
              text+="==========\r\n";
              startedShopGroups=true;
            }
            text+=group.name+" ("+overallPieces+"/"+group.thres+")\r\n";
          }
        }
      }
    
    // The dashed line closes the header; the panel keeps header and editable body apart, and
    // okListButton saves only the body.
    text+="----------\r\n";
    shoppingListPanel.setHeaderText(text);
    
    text="";
    DefaultListModel listNotesRec=database.query(
      2, "SELECT * FROM misc");
    if(listNotesRec!=null && listNotesRec.size()>0) 
    {
      text=((ArticleRecord)listNotesRec.elementAt(0)).listNotes;
      shoppingListPanel.setBodyText(text);
    } 
    
    // The shopping panel replaces the grid with the keypad shown, and searchActive keeps
    // ButtonHandler from moving focus to scanField while notes are typed.
    switchPanel(true, shoppingPanel, true);
    
    productScroll.getVerticalScrollBar().setValue(
      productScroll.getVerticalScrollBar().getMaximum());
    
  	searchActive=true;
  	
  	shoppingListPanel.grabFocus();
  }
    
  /**
   * Handles removing a product whose best-before dates are tracked. Returns false at once when its
   * average offset is 0, meaning tracking is off. If it has stored dates, a BestBeforeDialog in
   * remove mode lists them, the current view is reloaded and true is returned, and callers then
   * skip their own decrement. With no stored dates it deletes by product id and returns false, so
   * the caller decrements as usual.
   */
  private boolean showBestBefore(StockItem product, boolean immediateDialog, boolean decrement)
  {
    DefaultListModel existingBbs;
    
    if(product.bestBeforeAverage==0) 
      return false;
    
    existingBbs=database.query(
      8, "SELECT * FROM bestbefore WHERE kkidx="+product.productId+" ORDER BY bb");
    if(existingBbs!=null && existingBbs.size()>0)
    {
      BestBeforeDialog bbDialog=
        new BestBeforeDialog(existingBbs, product.stock, BestBeforeDialog.MODE_REMOVE, immediateDialog, decrement, product.name, product.productId);
      bbDialog.setVisible(true);
    
      // refresh
      if(subCategoryCombo.getSelectedIndex()==-1 && categoryCombo.getSelectedIndex()>=0) 
        reloadByCategory();
      else 
      if(categoryCombo.getSelectedIndex()>=0) 
        reloadBySubcategory();
      else 
        reloadProducts(false);
      
      return true;
    } 
    
    database.execute(
      8, "DELETE FROM bestbefore WHERE kkidx="+product.productId);
    return false;
  }
    
  /**
   * Prepares best-before entry for one added unit: the calendar is preset to now plus the
   * product's average offset, and the product id and average are kept for the ok handler. A
   * tracked product (average above 0) opens the modal date dialog at once; an untracked one only
   * enables bestBeforeButton. A null product does nothing.
   */
  private void showBestBeforeInput(StockItem product)
  {
    Calendar bestBeforeDate=Calendar.getInstance();
    
    if(product==null) return;
    
    if(product.bestBeforeAverage>0) 
    {
      // The 1000l literal makes the multiplication long: 30 days is 2,592,000 seconds, and times
      // 1000 that exceeds the int range.
      bestBeforeDate.setTimeInMillis(System.currentTimeMillis()+product.bestBeforeAverage*1000l);
    }
    else
    	bestBeforeDate.setTimeInMillis(System.currentTimeMillis());
    
    calendar.setDate(bestBeforeDate.getTime());
    
    // The dialog is 420x300, centered using the frame's width and height.
    calendarDialog.setBounds((getSize().width-420)/2, (getSize().height-300)/2, 420, 300);
    bestBeforeProductId=product.productId;
    bestBeforeAverage  =product.bestBeforeAverage;
    
    if(product.bestBeforeAverage>0)
    {
    	calendarDialog.setVisible(true);
    }
    else
    {
      bestBeforeButton.setEnabled(true);
    }
  }
  
  /**
   * Opens the search overlay with an empty field at the top of the scroll area; searchRequested
   * keeps focus on searchField after the button event finishes.
   */
  private void startNewSearch()
  {
    searchRequested=true;
    searchField.setText("");    	
    switchPanel(true, searchPanel, true);
    productScroll.getVerticalScrollBar().setValue(0);    	    
    refreshSearchResults();
    searchField.grabFocus();
  }
    
  /**
   * Asks an external EAN lookup service over HTTP about a code and turns its key=value text reply
   * into a new StockItem with category, subcategory and name, or returns null. A failed connection
   * leaves the reply empty, which fails the error=0 test.
   */
  private StockItem fetchProductByEan(String ean)
  {
    String result="";
    try 
    {
      URL url=new URL("http://s2.opengtindb.org/?ean="+ean+"&cmd=query&queryid=YOUR_QUERY_ID");
      try(DataInputStream serverIn=new DataInputStream(url.openConnection().getInputStream()))
      {
        result=new String(serverIn.readAllBytes());
      }
    } catch(Exception e) { e.printStackTrace(); }
    
    if(result.indexOf("error=0")<0) return null;
    
    StockItem product=new StockItem();
    product.productGroup=-1; // no product group, as for every new product
    // Each value runs from just after its key to the next newline: "maincatnum=" is 11 characters,
    // so a line "maincatnum=7" yields the substring "7".
    int k=result.indexOf("maincatnum=");
    int l=result.indexOf("\n", k+11);
    
    try
    {
      product.category=Integer.valueOf(result.substring(k+11, l)).intValue();
    } catch(Exception e) { e.printStackTrace(); return null; }
    
    // A category with no row in subCategoryNames, below 0 or 26 and above, rejects the whole
    // reply, since the category indexes that array later.
    if(product.category<0 || product.category>=subCategoryNames.length) return null;
    
    k=result.indexOf("subcatnum=");
    l=result.indexOf("\n", k+10);
      
    try 
    {
      product.subcategory=Integer.valueOf(result.substring(k+10, l)).intValue();
    } catch(Exception e) { product.subcategory=-1; }
    
    // A missing or out-of-range subcategory is kept as -1 instead of rejecting the product.
    if(product.subcategory<0 || product.subcategory>=subCategoryNames[product.category].length)
      product.subcategory=-1;
    
    k=result.indexOf("name=");
    if(k<0) return null;
    l=result.indexOf("\n", k+5);
    if(l<0) return null;
    product.name=result.substring(k+5, l);
    
    return product;
  }
  
  /**
   * Unless demo is set, the frame has no title bar or borders; setUndecorated must run before the
   * frame is first shown.
   */
  MainWin(boolean demo)
  {
      demoMode=demo;
      this.setUndecorated(!demoMode);
  }
  
  /**
   * Sets the frame size and the product grid's column count: layoutMode 0 uses the screenSize
   * presets, any other layout the saved windowWidth by windowHeight with three columns. The null
   * checks matter because initUi calls this before it creates productGridLayout; loadImages calls
   * it again after the config has been read.
   */
  private void applyWindowSize()
  {
    if(layoutMode==0)
    {
      if(screenSize==1) {
        setSize(800, 480);
        if (productGridLayout!=null) productGridLayout.setColumns(2);
      } else
      if(screenSize==2) {
        setSize(800, 600);
        if (productGridLayout!=null) productGridLayout.setColumns(2);
      } else
      if(screenSize==3) {
        setSize(1024, 600);
        if (productGridLayout!=null) productGridLayout.setColumns(3);
      } else {
        setSize(640, 480);
        if (productGridLayout!=null) productGridLayout.setColumns(2);
      }
    }
    else
    {
      setSize(windowWidth, windowHeight);
      if (productGridLayout!=null) productGridLayout.setColumns(3);
    }
  }

  /**
   * Builds the best-before date dialog: the date panel in the center, ok and deactivate below, all
   * reporting to buttonHandler.
   */
  private void initDialog()
  {  
    calendarDialog.setModal(true);
    calendarDialog.setUndecorated(true);
    
    
    calendarPanel.setBackground(Color.darkGray);
    calendarDialog.getContentPane().setLayout(new BorderLayout(0, 0));
    calendarDialog.getContentPane().add(calendarPanel, BorderLayout.CENTER);
        
    calendarPanel.setLayout(new BorderLayout(0, 0));
    calendarPanel.setBorder(new EtchedBorder());
    calendarButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
    calendarButtonPanel.add(okButton);
    calendarButtonPanel.add(deactivateButton);
    calendarPanel.add(calendarButtonPanel, BorderLayout.SOUTH);
    
    calendar=net.sf.nachocalendar.CalendarFactory.createDatePanel();
    calendar.setAntiAliased(true);
    calendarPanel.add(calendar);

    okButton.addActionListener(buttonHandler);
    deactivateButton.addActionListener(buttonHandler);
    // the calendar reports a picked day from an inner listener: hand it on as the calendar's own event
    calendar.addActionListener(e -> buttonHandler.actionPerformed(new ActionEvent(calendar, e.getID(), e.getActionCommand())));
  }
  
  /**
   * Builds the whole window before the config is read: the side button column, the category
   * combos, the scrolling product grid with a status line, the quantity bar and on-screen
   * keyboard, then the overlay panels and the date dialog. Controls start disabled until startup
   * has data.
   */
  private void initUi()
  {  
    // The clock icon must be loaded before initProductForm, which uses it as the form's first
    // image.
    URL res=getClass().getResource("-1.gif");
    if(res!=null) clockIcon=new ImageIcon(res);    

    applyWindowSize();    
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    addWindowListener(windowCloseListener);
    
    getContentPane().setLayout(new BorderLayout(1, 1));
    getContentPane().setBackground(Color.white);
    getContentPane().add(mainPanel, BorderLayout.CENTER);
    getContentPane().add(categoryPanel, BorderLayout.WEST);
    
    categoryPanel.setBackground(Color.white);
    // Seven cells: add, remove, list, search, groups, best-before and the small button panel.
    categoryPanel.setLayout(new GridLayout(7, 1, 1, 1));
    addModeButton.setMargin(new Insets(1,1,1,1));
    categoryPanel.add(addModeButton);
    addModeButton.addActionListener(buttonHandler);
    
    categoryPanel.add(removeModeButton);
    removeModeButton.setMargin(new Insets(1,1,1,1));
    removeModeButton.addActionListener(buttonHandler);
    
    categoryPanel.add(listButton);
    listButton.setMargin(new Insets(1,1,1,1));
    listButton.addActionListener(buttonHandler);

    categoryPanel.add(searchButton);
    searchButton.setMargin(new Insets(1,1,1,1));
    searchButton.addActionListener(buttonHandler);
    
    categoryPanel.add(groupsButton);
    groupsButton.setMargin(new Insets(1,1,1,1));
    groupsButton.addActionListener(buttonHandler);
    
    bestBeforeButton.setMargin(new Insets(1,1,1,1));
    bestBeforeButton.addActionListener(buttonHandler);
    // GridLayout ignores the BorderLayout.EAST constraint, so the button simply takes the next
    // cell. It starts disabled; setControlsEnabled later decides when it is enabled.
    categoryPanel.add(bestBeforeButton, BorderLayout.EAST);
    bestBeforeButton.setEnabled(false);
    
    categoryPanel.add(buttonPanel);
    buttonPanel.setBackground(Color.white);
    // Three by two cells for exit, info, config, help and the scan field.
    buttonPanel.setLayout(new GridLayout(3, 2, 0, 0));
    exitButton.setMargin(new Insets(1,1,1,1));
    exitButton.addActionListener(buttonHandler);
    buttonPanel.add(exitButton);
    
    infoButton.setMargin(new Insets(1,1,1,1));
    infoButton.addActionListener(buttonHandler);
    buttonPanel.add(infoButton);

    configButton.setMargin(new Insets(1,1,1,1));
    configButton.addActionListener(buttonHandler);
    buttonPanel.add(configButton);
    
    helpButton.setMargin(new Insets(1,1,1,1));
    helpButton.addActionListener(buttonHandler);
    buttonPanel.add(helpButton);
    
    // Enter in the scan field fires the action event that ButtonHandler treats as a finished scan;
    // that listener is registered in initProductForm.
    scanField.setFont(new Font("monospaced", Font.PLAIN, 9));
    scanField.setColumns(7);
    scanField.setForeground(Color.red);
    scanPanel.setBackground(Color.white);
    scanPanel.add(scanField);
    scanPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
    buttonPanel.add(scanPanel);
        
    mainPanel.setBackground(Color.white);
    mainPanel.setLayout(new BorderLayout(1, 1));
    mainPanel.add(categoryTopPanel, BorderLayout.NORTH);
    categoryTopPanel.setBackground(Color.white);
    categoryTopPanel.setLayout(new GridLayout(1, 3, 1, 1));
    categoryCombo.addActionListener(buttonHandler);
    categoryTopPanel.add(categoryCombo);
    subCategoryCombo.addActionListener(buttonHandler);
    categoryTopPanel.add(subCategoryCombo);
    mainPanel.add(productScroll, BorderLayout.CENTER);
    statusPanel.setBackground(Color.white);
    statusPanel.setBorder(new EtchedBorder());
    statusPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    statusPanel.add(statusLabel);
    statusPanel.setBackground(Color.white);
    statusLabel.setFont(new Font("", Font.BOLD, 15));
    mainPanel.add(statusPanel, BorderLayout.SOUTH);
    
    productScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    productScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    productScroll.getVerticalScrollBar().setPreferredSize(
      new Dimension(35, productScroll.getVerticalScrollBar().getPreferredSize().height));
    productScroll.getHorizontalScrollBar().setPreferredSize(
      new Dimension(productScroll.getHorizontalScrollBar().getPreferredSize().width, 35));    
    // The 70-row start is replaced by refreshProductList on the first load.
    productGridLayout=new GridLayout(10*7, 2, 1, 1);
    productBar.setLayout(productGridLayout);
    productBar.setBackground(Color.lightGray);
    productBarScroll.setLayout(new BorderLayout(1, 1));
    productBarScroll.add(productBar, BorderLayout.NORTH);
    productScroll.getViewport().add(productBarScroll);
    productBar.setBackground(Color.lightGray);
    
    logoIcon=new ImageIcon(getClass().getResource("clock.gif"));
        
    numberPanel.setBackground(Color.white);
    // Ten cells: a disabled spacer, the buttons 2 to 9 and another spacer.
    numberPanel.setLayout(new GridLayout(1, 10, 1, 1));
    JButton placeholder=new JButton();
    placeholder.setEnabled(false);
    numberPanel.add(placeholder);
    
    for(int i=2;i<=9;i++)
    {
      quantityButtons[i-2]=new JButton(""+i);
      
      quantityButtons[i-2].setMargin(new Insets(5,2,5,2));
      quantityButtons[i-2].addActionListener(buttonHandler);
      numberPanel.add(quantityButtons[i-2]);
      quantityButtons[i-2].setEnabled(false);
    }
  
    placeholder=new JButton();
    placeholder.setEnabled(false);
    numberPanel.add(placeholder);
    
    keyboardPanel.setBackground(Color.white);
    keyboardPanel.setLayout(new GridLayout(4, 13, 1, 1));
    
    for(int i=0; i<KEY_COUNT; i++)
    {
      // Index 50 becomes the shift toggle instead of a key, so keypadButtons[50] stays null.
      if(i==KEY_COUNT-2)
      {
        shiftButton=new JToggleButton();        
        shiftButton.setMargin(new Insets(5,2,5,2));
        shiftButton.addActionListener(buttonHandler);
        try
        {
          shiftIcon=new ImageIcon(getClass().getResource("shift.gif"));          
          shiftIconRed=new ImageIcon(getClass().getResource("shift_red.gif"));          
          shiftButton.setIcon(shiftIcon);
        } catch(Exception e) {};
        keyboardPanel.add(shiftButton);
      } 
      else 
      {
        keypadButtons[i]=new JButton(keyLabels[i]);
        keypadButtons[i].setMargin(new Insets(5,2,5,2));
        keypadButtons[i].addActionListener(buttonHandler);
        keyboardPanel.add(keypadButtons[i]);
      }
    }
    
    // Icons are set only after all keys exist because they index keypadButtons; any failure skips
    // the icons after it in this block.
    try
    {
      setIconImage((new ImageIcon(getClass().getResource("logo.gif"))).getImage());
      configButton.setIcon(new ImageIcon(getClass().getResource("config.gif")));
      keypadButtons[11].setIcon(new ImageIcon(getClass().getResource("backspace.gif")));
      keypadButtons[12].setIcon(new ImageIcon(getClass().getResource("up.gif")));
      keypadButtons[25].setIcon(new ImageIcon(getClass().getResource("down.gif")));
      keypadButtons[38].setIcon(new ImageIcon(getClass().getResource("left.gif")));
      keypadButtons[51].setIcon(new ImageIcon(getClass().getResource("right.gif")));
      keypadButtons[37].setIcon(new ImageIcon(getClass().getResource("return.gif")));
    } catch(Exception e) {};
    
    setTitle("KaufKauf");
    setControlsEnabled(false);
    
    initProductForm();
    initListPanel();
    initSearchPanel();
    initAccountPanel();
    initCategoryPanel();
    initHelpPanel();
    
    initDialog();
  }
  
  /**
   * Builds the move overlay: subCategorySelect chooses the new main category, subCategoryMoveCombo
   * its subcategory, two labels show the current ones, and cancel and move sit in the bottom row.
   */
  private void initCategoryPanel()
  {
    categoryEditPanel.setLayout(new GridBagLayout());
    categoryEditPanel.setBackground(Color.white);
    moveButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

    categoryEditPanel.add(new JLabel(texts.getString("maincat")+":"),
      new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    categoryEditPanel.add(new JLabel(texts.getString("subcat")+":"),
      new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    subCategorySelect.setMaximumRowCount(16);
    subCategorySelect.addActionListener(buttonHandler);
    categoryEditPanel.add(subCategorySelect,
      new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    subCategoryMoveCombo.setMaximumRowCount(15);
    categoryEditPanel.add(subCategoryMoveCombo,
      new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    moveButtonPanel.setBackground(Color.white);
    categoryEditPanel.add(new JLabel(texts.getString("curr")+":"),
      new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    categoryEditPanel.add(currentCategoryLabel,
      new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    categoryEditPanel.add(currentSubCategoryLabel,
      new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
 
    categoryEditPanel.add(moveButtonPanel,
      new GridBagConstraints(0, 4, 2, 1, 0.0, 0.9
          ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    
    cancelMoveButton.addActionListener(buttonHandler);
    moveButton      .addActionListener(buttonHandler);
    moveButtonPanel.add(cancelMoveButton, null);
    moveButtonPanel.add(moveButton,       null);
  }
  
  /**
   * Builds the login overlay for the database user and password; Enter in the password field acts
   * like the ok button because both report to buttonHandler. In demo mode two extra buttons open
   * web pages.
   */
  private void initAccountPanel()
  {
    JPanel demoModePanel=new JPanel();
    
    accountPanel.setBackground(Color.white);
    accountPanel.setLayout(new GridBagLayout());
    accountPanel.add(new JLabel(texts.getString("acc_data")+": "),
      new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 5, 1), 0, 0));
    accountPanel.add(new JLabel(texts.getString("acc_user")+": "),
      new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    accountPanel.add(new JLabel(texts.getString("acc_pwd")+": "),
      new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    userField.setColumns(15);
    accountPanel.add(userField,
      new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    passwordField.setColumns(15);
    passwordField.addActionListener(buttonHandler);
    accountPanel.add(passwordField,
      new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    accountPanel.add(loginButton,
      new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));

    if(demoMode)
    {
      demoModePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
      demoModePanel.setBackground(Color.white);
      demoModePanel.add(new JLabel());
      demoModePanel.add(infoLinkButton);
      demoModePanel.add(new JLabel());
      demoModePanel.add(registerButton);
      accountPanel.add(demoModePanel,
        new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0
              ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 1, 1, 1), 0, 0));
      registerButton.addActionListener(buttonHandler);
      infoLinkButton.addActionListener(buttonHandler);
    }
    loginButton.addActionListener(buttonHandler);
    
    // Focus listeners make these fields targets for the on-screen keyboard.
    userField.    addFocusListener(focusHandler);    
    passwordField.addFocusListener(focusHandler);    
  }
  
  /**
   * Builds the search overlay: searchField and a cancel button on top, result rows below; key
   * releases in the field refresh the results.
   */
  private void initSearchPanel()
  {
    searchPanel.setLayout(new BorderLayout(1, 1));
    productGridPanel.setLayout(new GridLayout(resultLimit, 1, 1, 1));
    searchTopPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    searchField.setColumns(10);
        
    searchField.addFocusListener(focusHandler);
    
    searchTopPanel.setBackground(Color.white);
    searchTopPanel.add(searchField);
    searchField.addKeyListener(searchKeyListener);
    searchTopPanel.add(cancelAccountButton);
    cancelAccountButton.addActionListener(buttonHandler);
    searchPanel.add(searchTopPanel, BorderLayout.NORTH);
    searchPanel.add(productGridPanel, BorderLayout.CENTER);
    
  }
  
  /**
   * Builds the help overlay with back, forward and close buttons over an HTML view; the tall
   * preferred height lets the scroll pane scroll through long pages.
   */
  private void initHelpPanel()
  {
    helpPanel.setLayout(new BorderLayout(1, 1));
    helpButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    prevButton.addActionListener(buttonHandler);
    helpButtonPanel.add(prevButton);
    nextButton.addActionListener(buttonHandler);
    helpButtonPanel.add(nextButton);
    closeHelpButton.addActionListener(buttonHandler);
    helpButtonPanel.add(closeHelpButton);
    helpPanel.add(helpView, BorderLayout.CENTER);
    helpPanel.add(helpButtonPanel, BorderLayout.NORTH);
    helpView.setPreferredSize(new Dimension(200, 1950));
  }
    
  /**
   * Builds the shopping-list overlay; the body component registers with focusHandler so the
   * on-screen keyboard can type notes into it.
   */
  private void initListPanel()
  {
    shoppingPanel.setLayout(new BorderLayout(1, 1));
    shoppingPanel.add(shoppingListPanel, BorderLayout.CENTER);
    shoppingListPanel.getBodyComponent().addFocusListener(focusHandler);
    shoppingButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
    cancelListButton.addActionListener(buttonHandler);
    shoppingButtonPanel.add(cancelListButton);
    okListButton.addActionListener(buttonHandler);
    shoppingButtonPanel.add(okListButton);
    printButton.addActionListener(buttonHandler);
    shoppingButtonPanel.add(printButton);
    shoppingPanel.add(shoppingButtonPanel, BorderLayout.SOUTH);
  }
  
  /**
   * Lays out the product edit form on a GridBagLayout: name, product group, EAN with delete, stock
   * and alarm each with minus and plus, image button, sort number, price, the two list flags,
   * move, and delete, cancel and ok in the last row.
   */
  private void initProductForm()
  {
    productFormPanel.setBackground(Color.white);
    productImageButton.setMargin(new Insets(0, 0, 0, 0));
    productImageButton.setPreferredSize(new Dimension(50, 50));
    productImageButton.setIcon(clockIcon);
    emptyPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
    cancelProductButton.setText(texts.getString("cancel"));
    productFormPanel.setLayout(new GridBagLayout());
    productFormPanel.add(nameLabel,
      new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
    productFormPanel.add(eanLabel,
      new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
    productFormPanel.add(new JLabel(texts.getString("prodgroup")+":"),
      new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
    productFormPanel.add(productGroupCombo,
      new GridBagConstraints(1, 1, 5, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1));
    productGroupCombo.addActionListener(buttonHandler);
    productFormPanel.add(stockLabel,
      new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
    productFormPanel.add(stockPlusButton,
      new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
    productFormPanel.add(alarmLabel,
      new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
    nameField.addFocusListener(focusHandler);
    productFormPanel.add(nameField,
      new GridBagConstraints(1, 0, 5, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 4, 0));
    // scanField's listener is registered here, so scans reach ButtonHandler only once this method
    // has run.
    scanField.addActionListener(buttonHandler);
    // The EAN field is read-only; it is filled only by scanning while the form is open.
    eanField.setEditable(false);
    
    productFormPanel.add(eanField,
      new GridBagConstraints(1, 2, 3, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 4, 0));
    deleteEanButton.addActionListener(buttonHandler);
    productFormPanel.add(deleteEanButton,
      new GridBagConstraints(4, 2, 2, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    stockSpinner.addFocusListener(focusHandler);
    productFormPanel.add(stockSpinner,
      new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    productFormPanel.add(stockMinusButton,
      new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    productFormPanel.add(alarmPlusButton,
      new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 1, 1));
    alarmSpinner.addFocusListener(focusHandler);
    productFormPanel.add(alarmSpinner,
      new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    productFormPanel.add(alarmMinusButton,
      new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    productFormPanel.add(productImageButton,
      new GridBagConstraints(4, 3, 1, 2, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 7, 1, 7), 0, 0));
    productFormPanel.add(new JLabel(texts.getString("sort")+":"),
      new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    productFormPanel.add(sortSpinner,
      new GridBagConstraints(6, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    
    sortSpinner.addFocusListener(focusHandler);
    
    productFormPanel.add(new JLabel("€ "),
      new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    productFormPanel.add(priceSpinner,
      new GridBagConstraints(6, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    priceSpinner.addFocusListener(focusHandler);
    priceSpinner.setMinValue(0.0);
    nameLabel.setText(texts.getString("name")+":");
    stockLabel.setText(texts.getString("stock")+":");
    alarmPlusButton.addActionListener(buttonHandler);
    stockPlusButton.addActionListener(buttonHandler);
    alarmMinusButton.addActionListener(buttonHandler);
    stockMinusButton.addActionListener(buttonHandler);
    emptyPanel.setBackground(Color.white);
    notInListBox.setBackground(Color.white);
    notInListBox.addActionListener(buttonHandler);
    productFormPanel.add(notInListBox,
      new GridBagConstraints(0, 5, 4, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    favoriteBox.setBackground(Color.white);
    favoriteBox.addActionListener(buttonHandler);
    productFormPanel.add(favoriteBox,
      new GridBagConstraints(4, 5, 4, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    moveProductButton. addActionListener(buttonHandler);
    productFormPanel.add(moveProductButton,
      new GridBagConstraints(1, 7, 5, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    productFormPanel.add(emptyPanel,
      new GridBagConstraints(0, 8, 6, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    deleteProductButton.addActionListener(buttonHandler);
    deleteProductButton.setForeground(Color.red);
    emptyPanel.add(deleteProductButton, null);
    cancelProductButton.addActionListener(buttonHandler);
    emptyPanel.add(cancelProductButton, null);
    okProductButton.addActionListener(buttonHandler);
    emptyPanel.add(okProductButton, null);
    productImageButton.addActionListener(buttonHandler);
    stockSpinner.    setHorizontalAlignment(JTextField.RIGHT);
    alarmSpinner.    setHorizontalAlignment(JTextField.RIGHT);
    sortSpinner.     setHorizontalAlignment(JTextField.RIGHT);
    priceSpinner.    setHorizontalAlignment(JTextField.RIGHT);    
  }
  
  // 1: busy (orange), 2: error (red), 3: ok (green), -1: no change
  private void setStatus(int iReady, String sText)
  {
    if(iReady==-1) return;
    
    // For ok without text the label reads OK; busy and error only change the colour unless text is
    // given.
    if(iReady==3)
    {
      if(sText==null) statusLabel.setText("OK");
      statusLabel.setForeground(Color.green);
    } else 
    if (iReady==1) statusLabel.setForeground(Color.orange.darker());
    else
    if (iReady==2) statusLabel.setForeground(Color.red);
    
    if(sText!=null) statusLabel.setText(sText);
    
    iReady=-1;
    
    repaint();
  }
  
  /**
   * Connects and loads the first data. Without a connection it shows the error and reopens the
   * account overlay with the stored credentials. With one it reads the settings row from misc,
   * fills the category combos honouring the hidden mask, loads the full product list, creates
   * alarmGroups and starts run() on a new thread.
   */
  private void startup()
  {
    int hiddenImagesMask=0;
    
    setStatus(1, texts.getString("state_connect_db_"));
    
    localDatabase.isConnected();
    
    // display error message and re-enable account data dialog
    if(!database.isConnected())
    {
      setStatus(2, texts.getString("error"));
      JOptionPane.showMessageDialog(this,
        texts.getString("err_cant_access_db")+":\n"+database.status,
        texts.getString("error"), JOptionPane.ERROR_MESSAGE);
      userField.setText(database.getUser());
      passwordField.setText(database.getPassword());
      
      switchPanel(true, accountPanel, true);
    } else 
    {
      setStatus(3, null);
      // Only the first misc row is read; when it is missing the defaults from the field
      // declarations stay.
      DefaultListModel config=database.query(2, "SELECT * FROM misc");
      if(config!=null && config.size()>0)
      {
        hiddenImagesMask=((ArticleRecord)config.elementAt(0)).hiddenMask;
        sortMode        =((ArticleRecord)config.elementAt(0)).uiFlags;
        prewarnDays     =((ArticleRecord)config.elementAt(0)).prewarnDays;
        expiryDays      =((ArticleRecord)config.elementAt(0)).expiryDays;
        bestBeforeFlags =((ArticleRecord)config.elementAt(0)).bestBeforeFlags;
      }
      
      categoryCombo   .setHiddenMask(hiddenImagesMask);
      categoryCombo   .fillItems(mainCategoryNames, mainCategoryNames.length);
      categoryCombo   .setSelectedIndex(-1);
      subCategorySelect.setHiddenMask(hiddenImagesMask);
      // The move selector omits the final show-all entry, since a product needs a real category.
      subCategorySelect.fillItems(mainCategoryNames, mainCategoryNames.length-1);
      subCategorySelect.setSelectedIndex(-1);
      
      mode=MODE_NONE;
      
      reloadProducts(true);
      setControlsEnabled(false);
      // alarmGroups is created before the controls are enabled, since handleProductClick and the
      // save paths read it.
      alarmGroups=new ProductGroupPanel();
      alarmGroups.setCallback(instance.productGroupModel);
      new Thread(instance).start();
      
      setControlsEnabled(true);
    }
    
    if(!suppressFocus) 
      scanField.grabFocus();
  }
  
  /**
   * Enables or disables the side buttons, category combos and the config, info and help buttons
   * together. The best-before button is enabled only when neither mode button is selected and the
   * edit form is closed.
   */
  private void setControlsEnabled(boolean enabled)
  {
    addModeButton.   setEnabled(enabled);
    removeModeButton.setEnabled(enabled);
    listButton       .setEnabled(enabled);
    groupsButton     .setEnabled(enabled);
    searchButton     .setEnabled(enabled);
    categoryCombo    .setEnabled(enabled);
    subCategoryCombo .setEnabled(enabled);
    configButton     .setEnabled(enabled);
    infoButton       .setEnabled(enabled);    
    helpButton       .setEnabled(enabled);
    
    if(!enabled) 
    {
      bestBeforeButton.setEnabled(false);     
    } 
    else 
    {
      bestBeforeButton.setEnabled(!removeModeButton.isSelected() &&
                                  !addModeButton   .isSelected() &&
                                  !bestBeforeMode);
    }
  }
    
  /**
   * Stores a scanned EAN for a product in both databases so that the next scan finds it locally.
   */
  private void recordEan(String currentEan, int productIndex)
  {
    if(currentEan=="") return;
    
    database.      execute(3, "INSERT INTO ean (ean, kkidx) VALUES ('"+currentEan+"', '"+productIndex+"')");
    localDatabase.execute(3, "INSERT INTO ean (ean, kkidx) VALUES ('"+currentEan+"', '"+productIndex+"')");
  }

  // doubles single quotes so text can be placed inside an SQL string literal
  private static String sqlQuote(String text)
  {
    if(text==null) return null;
    // Example: Baker's becomes Baker''s.
    return text.replace("'", "''");
  }

  /**
   * Acts on a product chosen by tapping a row (productRow is its index in productList) or by scan
   * or search (productRow -1, product given). A negative productId opens an empty form for a new
   * product. In MODE_NONE or MODE_EDIT the product opens in the edit form; in MODE_IN one unit is
   * added; in MODE_OUT one is removed. Any EAN left pending from an unknown scan is linked to the
   * product afterwards in the add and remove branches.
   */
  void handleProductClick(int productRow, int productId, StockItem product)
  {
    if(mode==MODE_NONE || mode==MODE_EDIT || productId<0)
    {
      setControlsEnabled(false);
      productIndex=productRow;
      currentProductId=productId;
      if(productId>=0)
      {
        pendingEan="";
        // A tapped row reloads the product from productList; a PositionButton passes null here.
        if (productRow>=0) product=(StockItem)productList.getElementAt(productRow);
        
        selectedProduct=product;
        
        nameField.      setText(product.name);
        sortSpinner.    setValue(product.sortNum);
        priceSpinner.   setValue(product.milliEuro/1000.0);
        eanField.       setText("");
        stockSpinner.   setText(""+product.stock);
        // Ungrouped products (productGroup -1) show their own shopping threshold; grouped ones
        // show the group's.
        if (product.productGroup==-1)
        {
          alarmLabel.   setText("Einkaufsalarm:");
          alarmSpinner. setValue(product.threshold);
          alarmGroups.  selectGroup(-1);
        }
        else
        {
          alarmLabel.   setText("Gruppenalarm:");
          alarmGroups.  selectGroup(product.productGroup);
        }
        // Captured after the group has been selected, so the combo's handler sees a change only
        // when the user picks another group.
        lastGroupIndex=productGroupCombo.getSelectedIndex();
        lastSubGroupAlarm=product.threshold;
        alarmSpinner.   setText(""+alarmGroups.selectedThreshold());
        productImageButton.setIcon(productImages[product.image]);
        currentImageIndex=product.image;
        eanLabel.       setEnabled(true);
        notInListBox.   setSelected((product.listFlags & 1)!=0);
        favoriteBox.    setSelected((product.listFlags & 2)!=0);
        deleteEanButton .setEnabled(true);
        deleteProductButton.setEnabled(true);
        cancelProductButton.setEnabled(true);
        moveProductButton.  setEnabled(true);
      } 
      else 
      {
        // New product: fields are reset, with image slot 0 and no list flags as defaults.
        pendingEan="";

        if (selectedProduct!=null) selectedProduct.productId=-1;
        nameField.    setText("");
        productGroupCombo.setSelectedIndex(-1);
        lastGroupIndex=productGroupCombo.getSelectedIndex();
        sortSpinner.  setValue(0);
        priceSpinner. setValue(0.0);
        eanField.     setText(""); 
        stockSpinner. setText("0");
        alarmSpinner. setText("0");
        lastSubGroupAlarm=0;
        productImageButton.setIcon(productImages[0]);
        currentImageIndex=0;
        eanLabel.     setEnabled(false);
        notInListBox. setSelected(false);
        favoriteBox.  setSelected(false);
        deleteEanButton.  setEnabled(false);
        deleteProductButton.setEnabled(false);
        moveProductButton.  setEnabled(false);
      }
      
      // Opening the form clears whichever mode button was on and resets mode to MODE_NONE.
      if(addModeButton.isSelected()) 
      {
        addModeButton.setSelected(false);
        addModeButton.setForeground(Color.black);
      } else 
      if(removeModeButton.isSelected()) 
      {
        removeModeButton.setSelected(false);
        removeModeButton.setForeground(Color.black);
      }
        
      mode=MODE_NONE;
      switchPanel(true, productFormPanel, true);
      // While set, a scan assigns its EAN to the form's product instead of changing stock.
      bestBeforeMode=true;
      
      nameField.grabFocus();
    }
    else if(mode==MODE_IN)
    {
      // From a scan or search the increment happens in SQL, also counting one use and clearing
      // justbought, and the fresh row is read back; the search overlay is then closed.
      if (productRow<0)
      {
        database.execute(1,
        	"UPDATE main SET bestand=bestand+1, used=used+1, justbought='0' WHERE idx="+productId);
        DefaultListModel foundOne=database.query(
          1, "SELECT * FROM main WHERE idx="+productId);
        if(foundOne.size()>0) product=(StockItem)foundOne.getElementAt(0);
        showBestBeforeInput(product);
        updateProduct(product);
        refreshProductList(productList);
        switchPanel(false, searchPanel, true);
      }
      else
      {  
        product=(StockItem)productList.getElementAt(productRow);
        
        // Negative stock counts as empty: -1 becomes 0 and then 1 after the increment.
        if (product.stock<0) product.stock=0;
          
        product.stock++;
      
        // show best before expiry date dialog?
        lastProduct=product;
        showBestBeforeInput(product);
        
        updateProduct(product);
        refreshProductList(productList);
        lastActivityTime=System.currentTimeMillis();
      }
      // In both paths the status line shows the new count and the quantity bar is enabled so 2 to
      // 9 can be chosen for lastProduct.
      if(product!=null)
      {    
        setStatus(1, product.name+" "+
          texts.getString("state_added_new_num")+": "+product.stock);
        
        // now the ean should be available in the list, store it (if necessary)
        recordEan(pendingEan, product.productId);
        pendingEan="";
        lastProduct=product;
        for(int i=2;i<=9;i++)
          quantityButtons[i-2].setEnabled(true);        
      }
    } 
    else if(mode==MODE_OUT)
    {
    	boolean updateDone=false;
    	
      // From a scan or search, zero stock only warns; otherwise the database decrements and the
      // row is read back. The best-before dialog is shown after that decrement, unlike the row
      // path below.
      if (productRow<0)
      {
        DefaultListModel foundOne=database.query(
        	1, "SELECT * FROM main WHERE idx="+productId);
        if(foundOne.size()>0) product=(StockItem)foundOne.getElementAt(0);
      
	      if(product.stock<=0) 
	      {
	        JOptionPane.showMessageDialog(this, texts.getString("warn_stock_is_zero"),
	          texts.getString("warn"), JOptionPane.WARNING_MESSAGE);
	      } else 
	      {
	        database.execute(1, 
	        	"UPDATE main SET bestand=bestand-1, used=used+1, justbought='0' WHERE idx="+productId);
	        DefaultListModel foundOne2=database.query(
	          1, "SELECT * FROM main WHERE idx="+productId);
	        if(foundOne2.size()>0) product=(StockItem)foundOne2.getElementAt(0);
	      	updateProduct(product);
	      }
	      refreshProductList(productList);
	      updateDone=showBestBefore(product, true, false);
	      switchPanel(false, searchPanel, true);

      } else 
      {
	      product=(StockItem)productList.getElementAt(productRow);
	
	      // From a row, a product with stored best-before dates is handled by the removal dialog;
	      // only without one is the stock decremented here.
	      if(product.stock>0)
	      {
	      	updateDone=showBestBefore(product, true, false);
	        if(!updateDone)
	        {
	          product.stock--;
	          updateProduct(product);
	          refreshProductList(productList);
	        }
	      } else 
	      {
	        JOptionPane.showMessageDialog(this, texts.getString("warn_stock_is_zero"),
	          texts.getString("warn"), JOptionPane.WARNING_MESSAGE);
	      }
      }
      // The status says whether the count changed here or through the best-before dialog.
      if(product!=null)
      {
      	if(!updateDone)
        {	
	        setStatus(1, product.name+
	          " "+texts.getString("state_removed_new_num")+": "+product.stock);
	      } else {
	      	setStatus(1, product.name+", "+
          		texts.getString("state_stock_modified"));
	      }
        
        // now the ean should be available in the list, store it (if necessary)
        recordEan(pendingEan, product.productId);
        pendingEan="";
      }
    }
    
    if(!suppressFocus) 
      scanField.grabFocus();
  }
  
  /**
   * Writes name, stock, image and list flags of product to the database and copies the stock into
   * every productList entry with the same id. The used counter rises and justbought is cleared
   * only when the product differs from the last one written. Example: adding the same product
   * three times in a row counts one use; switching to another product and back counts again.
   */
  private void updateProduct(StockItem product)
  {       
    if(lastUpdatedId!=product.productId)
      database.execute(1,
          "UPDATE main SET used=used+1, name='"+
          sqlQuote(product .name)+"', bestand='" +
          product .stock+"', image='" +
          product.image+"', notinlist='" +
          product .listFlags+"', justbought='0' WHERE idx="+
          product .productId);
    else database.execute(1,
          "UPDATE main SET name='" +
          sqlQuote(product .name)+"', bestand='" +
          product .stock+"', image='" +
          product.image+"', notinlist='" +
          product .listFlags+"' WHERE idx="+
          product .productId);
    lastUpdatedId=product.productId;
    
    if(productList!=null)
    {
      for(int i=0;i<productList.getSize();i++)
      {
        StockItem item=(StockItem)productList.getElementAt(i);
        if(item.productId==product.productId) item.stock=product.stock;
      }
    }
  }
  
  /**
   * Inserts a product row with used set to 1 and list flags built from the two check boxes (bit 0
   * not in list, bit 1 favorite), then appends a matching StockItem to productList so it can be
   * shown before the next reload. productList must not be null here.
   */
  private void insertProduct(
    int stock, int minimum, int cat1, int cat2, int image, 
    boolean notInList, boolean favorites, String name, int sortNum,
    int prodgroup, int milliEuro)
  {
    int activeFlags=0;
    
    if (notInList) activeFlags|=1;
    if (favorites) activeFlags|=2;
    
    database.execute(1, 
      "INSERT INTO main (name, bestand, thres, cat1, cat2, used, image, notinlist, justbought, sortnum, prodgroup)"+
      " VALUES ('"+sqlQuote(name)+"', '"+stock+"', '"+minimum+"', '"+cat1+"', '"+cat2+"', '1', '"
      +image+"', '"+activeFlags+"', '0', '"+sortNum+"', '"+prodgroup+"')");
    
    productList.addElement(new StockItem(-1, name, stock, -1, -1, -1, image, minimum,
    		activeFlags, 4095, 0, false, sortNum, -1, 0, -1, milliEuro));
  }
  
  // 1: save, 2: cancel, 3: delete
  void handleProductButton(int dialogResponse)
  {
    // Save: a name is required. A negative currentProductId inserts, anything else updates every
    // field from the form; prices are stored in thousandths, so 1.5 becomes 1500.
    if(dialogResponse==1)
    {
      if(nameField.getText().length()<=0)
      {
        JOptionPane.showMessageDialog(this, texts.getString("err_no_prod_name"),
          texts.getString("error"), JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      if(currentProductId<0) 
      {
        insertProduct(stockSpinner.getValue(), alarmGroups.selectedThreshold(),
          categoryCombo.getSelectedIndex(), subCategoryCombo.getSelectedIndex(), 
          currentImageIndex, notInListBox.isSelected(), favoriteBox.isSelected(),
          nameField.getText(), sortSpinner.getValue(), alarmGroups.selectedGroupId(),
          (int)(priceSpinner.getValue()*1000.0));        

        // After an insert only a category view is reloaded; the full list already holds the row
        // appended by insertProduct.
        if (subCategoryCombo.getSelectedIndex()>=0) reloadBySubcategory();
        else if(categoryCombo.getSelectedIndex()   >=0) reloadByCategory();
      } else
      {
        int activeFlags=0;
        
        if (notInListBox.isSelected()) activeFlags|=1;
        if (favoriteBox .isSelected()) activeFlags|=2;
        
        database.execute(1, 
            "UPDATE main SET used=used+1, name='" +
            sqlQuote(nameField.getText())+"', bestand='" +
            stockSpinner.getValue()+"', thres='" +
            alarmGroups.selectedThreshold()+"', image='" +
            currentImageIndex+"', notinlist='" +
            activeFlags+"', sortnum='" +
            sortSpinner.getValue()+"', mEuro='" +
            (int)(priceSpinner.getValue()*1000.0)+"', prodgroup='" +
            alarmGroups.selectedGroupId()+"' WHERE idx="+
            currentProductId);
        alarmGroups.setThreshold(productGroupCombo.getSelectedIndex());
        // display immediately in product list
        if(productIndex>=0)
        {
          // Mirrors the saved values into the list entry so the grid shows them without a reload.
          StockItem product=(StockItem)productList.getElementAt(productIndex);
          
          product.name=nameField.getText();
          product.productGroup=alarmGroups.selectedGroupId();
          product.stock=stockSpinner.getValue();
          product.threshold=alarmSpinner.getValue();
          product.image=currentImageIndex;
          product.sortNum=sortSpinner.getValue();
          product.milliEuro=(int)(priceSpinner.getValue()*1000.0);
          
          product.listFlags=0;
          
          if (notInListBox.isSelected()) product.listFlags|=1;
          if (favoriteBox .isSelected())product.listFlags|=2;
        }
        refreshProductList(productList);
      }
        
      nameField.setText("");
      productGroupCombo.setSelectedIndex(-1);
      eanField .setText("");
      
    } else
    if(dialogResponse==3)
    {
      // Delete removes the product row, its EAN mappings in both databases and its best-before
      // entries.
      database.execute(1, 
        "DELETE FROM main WHERE idx="+currentProductId);
      if (productIndex>=0)
        productList.remove(productIndex);
      refreshProductList(productList);
      
      nameField.setText("");
      productGroupCombo.setSelectedIndex(-1);
      eanField .setText("");

      database.      execute(3, "DELETE FROM ean WHERE kkidx="+currentProductId);
      localDatabase.execute(3, "DELETE FROM ean WHERE kkidx="+currentProductId);
      
      database.      execute(8, "DELETE FROM bestbefore WHERE kkidx="+currentProductId);
    }
    // Every response ends by closing the form overlay.
    switchPanel(false, productFormPanel, true);
  }
  
  /**
   * Shows an overlay panel in place of the product grid, or removes it again. Showing hides the
   * quantity and quick-button bars, adds the keyboard at the bottom when keypad is set and
   * layoutMode is 0, and turns shift on. Hiding puts the grid back, drops the keyboard, clears the
   * search and form flags and restores the bars. Controls are disabled while an overlay is shown.
   */
  void switchPanel(boolean show, JComponent panel, boolean keypad)
  {
    if(show)
    {
      // The bars and the keyboard share the south slot of the content pane, and a BorderLayout
      // slot lays out one component, so the bars must go before the keyboard takes it.
      if(statusBarVisible) toggleStatusBar(false);
      if(altBarVisible)    toggleAltBar(false);      
      productBarScroll.remove(productBar);
      productBarScroll.add(panel, BorderLayout.CENTER);
      if(keypad && layoutMode==0) 
        getContentPane().add(keyboardPanel, BorderLayout.SOUTH);
      setShiftIcon(true);
    }
    else
    {     
    	productBarScroll.remove(panel);
      productBarScroll.add(productBar, BorderLayout.NORTH);    	
    	getContentPane().remove(keyboardPanel);    	
    	searchActive = false;
    	bestBeforeMode = false;
    	searchRequested = false;
    	if(statusBarVisible) toggleStatusBar(true);
    	if(altBarVisible)    toggleAltBar(true);
    }
    setControlsEnabled(!show);
    instance.invalidate();
    instance.validate();
    instance.repaint();
    setStatus(3, null);

    if(!suppressFocus) 
    	scanField.grabFocus();
  }
  
  /**
   * Adds or removes the quantity bar at the bottom; callers such as WaitDialog's worker and
   * switchPanel set the final enabled state of the controls afterwards.
   */
  void toggleStatusBar(boolean show)
  {
    if(show) 
      getContentPane().add(numberPanel, BorderLayout.SOUTH);
    else 
      getContentPane().remove(numberPanel);
    setControlsEnabled(!show);
    
    instance.invalidate();
    instance.validate();
    instance.repaint();    
    setStatus(3, null);

    if(!suppressFocus) 
    	scanField.grabFocus();
  }
  
  void toggleAltBar(boolean show)
  {   
    if(show) 
    {
      // With no favorites in the current list the quick bar stays hidden.
      if (quickButtonPanel.getComponentCount()==0) return;
      getContentPane().add(quickButtonPanel, BorderLayout.SOUTH);
    }
    else 
      getContentPane().remove(quickButtonPanel);
    setControlsEnabled(!show);
    
    instance.invalidate();
    instance.validate();
    instance.repaint();
    setStatus(3, null);

    if(!suppressFocus) 
    	scanField.grabFocus();
  }
     
  /**
   * Redraws productBar from a model and rebuilds the quick-button bar. When a category or
   * subcategory is selected, a header ItemPanel comes first. Favorites (bit 1 of listFlags)
   * outside the blue top block also get a PositionButton carrying their row and id. A null model
   * leaves only the header, if any.
   */
  private void refreshProductList(DefaultListModel productList)
  {
    boolean search = (categoryCombo.getSelectedIndex() == -1 && subCategoryCombo.getSelectedIndex() == -1) ? false: true;
    int altButtonCount=0;
    
    productBar.removeAll();
    if(search) {
      ItemPanel nameRow = new ItemPanel(null);
      productBar.add(nameRow);
    }
    if(productList!=null)
    {
      // The quick bar is framed by two disabled spacers; with no favorites it is emptied
      // completely.
      quickButtonPanel.removeAll();
      JButton dummy=new JButton();
      dummy.setEnabled(false);
      quickButtonPanel.add(dummy);
      
      for(int i=0;i<productList.getSize();i++)
      {
        StockItem product=(StockItem)productList.getElementAt(i);
        if ((product.listFlags&2)!=0 && product.highlight!=ROW_BLUE)
        {
          PositionButton altButton=new PositionButton(product.name);
          altButton.setMargin(new Insets(10,1,10,1)); 
          altButton.setPosition(i, product.productId);
          altButton.addActionListener(buttonHandler);
          quickButtonPanel.add(altButton);
          altButtonCount++;
        }
        ItemPanel productRow=new ItemPanel
          (i, product.productId, product.name, product.stock,
           product.image, product.bestBeforeAverage, product.highlight);
        productBar.add(productRow);
      }    
      if(altButtonCount>0)
      {
        // append fill-in button
        quickButtonPanel.setLayout(new GridLayout(1, altButtonCount+2, 1, 1));
        dummy=new JButton();
        dummy.setEnabled(false);
        quickButtonPanel.add(dummy);
      } else quickButtonPanel.removeAll();

      // GridLayout uses the row count when it is not zero and derives the columns from it, so
      // these formulas produce three or two columns. Example: 7 products with a header make 8
      // cells; three columns give (7+3)/3 = 3 rows, two give (7+2)/2 = 4.
      if(screenSize==3||layoutMode==LAYOUT_SMALL) {
        if(search)
          productGridLayout.setRows((productList.getSize()+3)/3);
        else
          productGridLayout.setRows((productList.getSize()+2)/3);
      } else {
        if(search)
          productGridLayout.setRows((productList.getSize()+2)/2);
        else
          productGridLayout.setRows((productList.getSize()+1)/2);
      }
    }
    productBar.revalidate();
    productBar.repaint();
  }

  /**
   * Reads the config file from the working directory. Without it the account overlay and a license
   * dialog appear and false is returned, so main skips startup. The file holds the user (int
   * length, then bytes), the password, a version int, screenSize, layoutMode, clickMode, the image
   * path (length, then bytes if any), window width and height, and resultLimit.
   */
  private boolean loadConfig()
  {
    DataInputStream cfgIn;
    try
    {
      cfgIn=new DataInputStream(new FileInputStream(".kaufkauf"));
    }
    catch(FileNotFoundException e)
    {
      switchPanel(true, accountPanel, true);
      userField.grabFocus();
      new LicenseDialog(instance);
      return false;
    }
    
    // An IOException anywhere below leaves the remaining settings at their current values and
    // still returns true.
    try
    {
      int userLength=cfgIn.readInt();
      byte[] userData=new byte[userLength];
      cfgIn.read(userData, 0, userLength);
      database.setUser(new String(userData));
      // For the demo user reading stops here and false is returned, so startup is skipped.
      if("demo".equals(database.getUser()))
      {
        cfgIn.close();
        return false;
      }
      
      int passLength=cfgIn.readInt();
      byte[] passData=new byte[passLength];
      cfgIn.read(passData, 0, passLength);
      database.setPassword(new String(passData));
      // file version, not evaluated
      cfgIn.readInt();
      screenSize=cfgIn.readInt();
      layoutMode=cfgIn.readInt();
      clickMode=cfgIn.readInt();
      int imageDirLength=cfgIn.readInt();
      if(imageDirLength>0)
      {
        byte[] imageData=new byte[imageDirLength];
        cfgIn.read(imageData, 0, imageDirLength);
        imagePath=new String(imageData);
      }
      windowWidth=cfgIn.readInt();
      windowHeight=cfgIn.readInt();
      resultLimit=cfgIn.readInt();
    }
    catch(IOException e) {};
    try
    {
      cfgIn.close();
    } catch(IOException e) {};
    
    return true;
  }
  
  /**
   * Writes the config in the layout loadConfig reads, taking the current frame width and height;
   * nothing is written without a user or for the demo user, and write errors are ignored.
   */
  void saveConfig()
  {
    if(database==null) return;
    if(database.getUser()==null) return;
    
    DataOutputStream cfgOut;
    
    if("demo".equals(database.getUser())) return;
    
    try
    {
      cfgOut=new DataOutputStream(new FileOutputStream(".kaufkauf"));
    }
    catch(FileNotFoundException e) { return; };  
    try
    {
      cfgOut.writeInt(database.getUser().getBytes().length);
      cfgOut.write(database.getUser().getBytes());
      cfgOut.writeInt(database.getPassword().getBytes().length);
      cfgOut.write(database.getPassword().getBytes());
      cfgOut.writeInt(FILE_VERSION);
      cfgOut.writeInt(screenSize);
      cfgOut.writeInt(layoutMode);
      cfgOut.writeInt(clickMode);
      // The image path is stored as its byte length followed by the bytes, with no bytes when it
      // is empty.
      cfgOut.writeInt(imagePath.getBytes().length);
      if (imagePath.length()>0) cfgOut.write(imagePath.getBytes());
      cfgOut.writeInt(getBounds().width);
      cfgOut.writeInt(getBounds().height);
      cfgOut.writeInt(resultLimit);
    } catch(IOException e) {};
    
    try
    {
      cfgOut.close();      
      } catch(IOException e) {};
  }
    
  /**
   * Loads product images into all 200 slots, from imagePath when it is set or from the classpath
   * otherwise, then sizes the category drop-downs for the screen preset and reapplies the window
   * size, since screenSize and layoutMode are known only after loadConfig.
   */
  void loadImages()
  {
    for(int i=0;i<IMAGE_COUNT;i++) productImages[i]=null;
    
    if(imagePath.length()>1) {
      // load images from file system
      for(int i=0;i<IMAGE_COUNT;i++)
      {
        URL res=null;
        try { res=new URL("file:///"+imagePath+"/"+ i +".gif"); }
        catch(MalformedURLException e) { e.printStackTrace(); productImages[i]=null; }
        
        if(res!=null) 
        {
        	productImages[i]=new ImageIcon(res);
          // An ImageIcon built from a missing file reports no width, so such slots are set to
          // null.
          if(productImages[i].getIconWidth()<=0) productImages[i]=null;
        }
      }

    } else {
      // load images from jar
	    for(int i=0;i<IMAGE_COUNT;i++) 
      {
        URL res=getClass().getResource(i+".gif");
        if(res!=null) productImages[i]=new ImageIcon(res);
      }
    }
    
    if(layoutMode==0)
    {
      if(screenSize==0 || 
         screenSize==1) {
        categoryCombo.   setMaximumRowCount(18);
        subCategoryCombo.setMaximumRowCount(18);
      } else if(screenSize==2 || screenSize==3) {
        categoryCombo.   setMaximumRowCount(22);
        subCategoryCombo.setMaximumRowCount(22);
      }
    }

    applyWindowSize();
  }

  /**
   * Starts the program: enlarges the default fonts, builds the frame, reads the config and images,
   * shows the window and, when the config was usable, connects through startup.
   */
  public static void main(String[] args) 
  {
    UIDefaults defaults;
    
    // Fonts are enlarged before MainWin is constructed because Swing components take their font
    // from the UI defaults when created, and the frame's field initializers create most of them.
    MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());

    defaults=UIManager.getDefaults();
    defaults.put("Button.font"                ,((Font)defaults.get("Button.font")                ).deriveFont(16f));
    defaults.put("ToggleButton.font"          ,((Font)defaults.get("ToggleButton.font")          ).deriveFont(16f));
    defaults.put("ComboBox.font"              ,((Font)defaults.get("ComboBox.font")              ).deriveFont(17f));
    defaults.put("Label.font"                 ,((Font)defaults.get("Label.font")                 ).deriveFont(16f));
    defaults.put("TextField.font"             ,((Font)defaults.get("TextField.font")             ).deriveFont(18f));
    defaults.put("PasswordField.font"         ,((Font)defaults.get("PasswordField.font")         ).deriveFont(18f));
    defaults.put("CheckBox.font"              ,((Font)defaults.get("CheckBox.font")              ).deriveFont(16f));
    defaults.put("TabbedPane.font"            ,((Font)defaults.get("TabbedPane.font")            ).deriveFont(16f));
    defaults.put("FormattedTextField.font"    ,((Font)defaults.get("FormattedTextField.font")    ).deriveFont(18f));

    boolean configOk;
    
    // Demo mode is on only when the first argument is exactly "2".
    if (args.length>0) instance=new MainWin(args[0].matches("2")); else instance=new MainWin(false);
    instance.initUi();
    // loadConfig must run before loadImages, which needs imagePath, screenSize and layoutMode from
    // the file.
    configOk=instance.loadConfig();
    instance.loadImages();
    instance.setVisible(true);
    if (configOk) instance.startup();
  }
  
  /**
   * Warns about best-before dates in two stages and records each warning in the warn column so it
   * is not repeated: 0 not warned, 1 warned once, 2 warned about expiry. With prewarnOnly, used by
   * the periodic check, only entries still at the matching stage are shown; without it every due
   * entry is shown and an all-clear message appears when nothing is due.
   */
  private void checkBestBefore(boolean prewarnOnly)
  {
    String bbQuery;
    DefaultListModel dueLaterList;
    DefaultListModel passedList;
    
    boolean somethingDisplayed=false;
    
    if((bestBeforeFlags&1)==0) return;
    
    setStatus(1, texts.getString("state_fetch_bb_"));
    
    // check passed best-before dates
    if(expiryDays>0)
    {
      // Cut-off in seconds: now plus expiryDays days; for example 3 days adds 259,200 seconds.
      bbQuery="SELECT * FROM bestbefore WHERE bb<"+
        ((System.currentTimeMillis()/1000l+expiryDays*24*60*60));
      
      if(prewarnOnly) 
        bbQuery+=" AND warn=1 ORDER BY bb";
      else 
        bbQuery+=" ORDER BY bb";
      
      passedList=
        database.query(8, bbQuery);
      
      if(passedList!=null && passedList.size()>0)
      {
        
        new BestBeforeDialog(passedList, expiryDays, BestBeforeDialog.MODE_IN, 
                             true, false, null, -1).setVisible(true);
  
        // Entries already warned once move to stage 2 after being shown.
        database.execute(8,
          "UPDATE bestbefore set warn=2"+
          " WHERE bb<"+(System.currentTimeMillis()/1000l+expiryDays*24*60*60)+
          " AND warn=1");
        
        somethingDisplayed=true;
      }
    } 
    
    // check how many days before expiration until user is warned
    bbQuery="SELECT * FROM bestbefore WHERE bb<"+
      ((System.currentTimeMillis()/1000l+prewarnDays*24*60*60));
    
    // The prewarning stage uses prewarnDays, for example 5 days adds 432,000 seconds, and with
    // prewarnOnly it shows only entries never warned.
    if(prewarnOnly) bbQuery+=" AND warn=0 ORDER BY bb";      
    else bbQuery+=" ORDER BY bb";
    
    dueLaterList=database.query(8, bbQuery);
    if(dueLaterList!=null && dueLaterList.size()>0) 
    {
      
      new BestBeforeDialog(dueLaterList, prewarnDays, BestBeforeDialog.MODE_IN, 
                           true, false, null, -1).setVisible(true);
      
      database.execute(8, 
        "UPDATE bestbefore set warn=1"+
        " WHERE bb<"+(System.currentTimeMillis()/1000l+prewarnDays*24*60*60)+
        " AND warn=0");
      
      somethingDisplayed=true;
    } 
    
    com.vwp.util.ThreadUtil.sleep(5000L);
    
    setStatus(3, null);
    
    // refresh
    if(!prewarnOnly && !somethingDisplayed)
    {
      // A manual check with nothing due shows an all-clear message; in every other case the
      // current view is reloaded so the product rows show the changes.
      JOptionPane.showMessageDialog(this, texts.getString("bb_all_ok_now"), texts.getString("bb_best_before"), 
      		JOptionPane.INFORMATION_MESSAGE);
    }
    else if(subCategoryCombo.getSelectedIndex()==-1 && categoryCombo.getSelectedIndex()>=0) 
      reloadByCategory();
    else if(categoryCombo.getSelectedIndex()>=0) 
      reloadBySubcategory();
    else 
      reloadProducts(false);
    
    setStatus(3, null);
  }
  
  /**
   * Background loop started in startup. It leaves add mode after ten minutes of inactivity through
   * the event thread, runs the prewarning check about every 500 seconds when no click is being
   * handled and neither mode button is on, and performs the job in pendingAction; it calls
   * ThreadUtil.sleep(350L) between rounds only when no job is waiting.
   */
  public void run()
  {
    final long INTERVAL=500000L;
    // lastCheck starts 480 seconds in the past, so the first periodic check comes about 20 seconds
    // after startup.
    long lastCheck=System.currentTimeMillis()-480000L;
    
    while(true) {
      // 10*60*1000 is 600,000 ms; runSyncAction clears addMode through setAddMode, so this fires
      // once per idle period.
      if(addMode && lastActivityTime+10*60*1000<System.currentTimeMillis()) {
        try { SwingUtilities.invokeAndWait(() -> runSyncAction(false)); } catch(Exception e) { e.printStackTrace(); }
      }
      
      if(     !handlingClick &&
                  !addModeButton.   isSelected() &&
                  !removeModeButton.isSelected() &&
                  System.currentTimeMillis()-lastCheck>INTERVAL) {
        // No check is made until a database user is known.
        if(database.getUser()!=null) {
          try {
            checkBestBefore(true);
          } catch(Exception e) { e.printStackTrace(); }
        }
        lastCheck=System.currentTimeMillis();
      }
      
      // 2: best-before check, 3: shopping list, 4: print shopping list
      if(pendingAction!=STATE_IDLE) {
        // Job 4 builds the list, prints it and closes the panel; job 3 builds it and leaves the
        // panel open for editing.
        if(pendingAction==2) {
          checkBestBefore(false);
          pendingAction=STATE_IDLE;
        } else if(pendingAction==4) {
          printShoppingList();
          shoppingListPanel.printShoppingList();
          switchPanel(false, shoppingPanel, true);          
          setStatus(3, null);
          pendingAction=STATE_IDLE;
        } else if(pendingAction==3) {
          printShoppingList();
          setStatus(3, null);
          pendingAction=STATE_IDLE;
        }
      } else {
        com.vwp.util.ThreadUtil.sleep(350L);
      }
    }
  }
  
  /**
   * Modal notice shown while the mode changes. The constructor starts the worker thread and then
   * blocks in setVisible(true); the worker takes syncLock, runs the mode change on the event
   * thread, which keeps dispatching while the modal dialog is open, and disposes the dialog, which
   * lets the constructor return. task 1 switches add mode, task 2 remove mode, and enabled says on
   * or off.
   */
  static class WaitDialog extends JDialog implements Runnable
  {
    Thread workerThread;
    int task;
    boolean enabled;
    final MainWin owner;
    
    WaitDialog(MainWin me, MainWin parent, String label1, String label2, int action, boolean check)
    {
      super(parent, true);
      
      owner=me;
      
      workerThread=new Thread(this);
      
      JPanel messagePanel=new JPanel();
      task=action;
      enabled=check;
      
      getContentPane().setLayout(new BorderLayout(5, 5));
      getContentPane().add(messagePanel, BorderLayout.CENTER);
      
      messagePanel.setBackground(Color.YELLOW);
      messagePanel.setBorder(new EtchedBorder());
      messagePanel.setLayout(new GridLayout(2, 1, 4, 4));
      JLabel text1=new JLabel("  "+label1+"  ");
      text1.setHorizontalAlignment(JLabel.CENTER);
      JLabel text2=new JLabel("  "+label2+"  ");
      text2.setHorizontalAlignment(JLabel.CENTER);
      messagePanel.add(text1);
      messagePanel.add(text2);
      setUndecorated(true);
      pack();
      // Centered over the owner frame using its width and height.
      setBounds((parent.getSize().width-getSize().width)/2,
                (parent.getSize().height-getSize().height)/2,
                getSize().width, getSize().height);
      workerThread.start();
      setVisible(true);
    }
    
    /**
     * Turns add mode on or off: the best-before button is disabled while on, lastProduct and the
     * quantity buttons are reset, the quantity bar shows only while on, the quick bar is hidden,
     * mode and the button colours are set, remove mode is turned off, and the current view is
     * reloaded so the full list gains or loses the red quick filter.
     */
    private void setAddMode(boolean enabled)
    {
      // disable best before in add/remove mode
      owner.bestBeforeButton.setEnabled(!enabled);
      owner.lastProduct=null;
      for(int i=2;i<=9;i++)
        owner.quantityButtons[i-2].setEnabled(false);
      owner.statusBarVisible=enabled;
      
      owner.toggleStatusBar(enabled);
      owner.altBarVisible=false;
      owner.toggleAltBar(false);
      if(enabled) {
        owner.lastActivityTime=System.currentTimeMillis();
        owner.addModeButton.setForeground(Color.red);
        instance.mode=MODE_IN;
      } else {
        owner.addModeButton.setForeground(Color.black);
        instance.mode=MODE_NONE;
        owner.bestBeforeButton.setSelected(false);
      }
      owner.addMode=enabled;
      owner.addModeButton.setSelected(enabled);
	    owner.removeModeButton.setSelected(false);
      owner.removeModeButton.setForeground(Color.black);
      
      if(owner.subCategoryCombo.getSelectedIndex()==-1 && owner.categoryCombo.getSelectedIndex()>=0)
        owner.reloadByCategory();
      else if(owner.categoryCombo.getSelectedIndex()>=0)
        owner.reloadBySubcategory();
      else
        owner.reloadProducts(false);
    }
    
    /**
     * Turns remove mode on or off: hides the quantity bar, shows the favorites bar and disables
     * the best-before button while on, and if add mode was selected clears it and reloads the
     * view.
     */
    private void setRemoveMode(boolean enabled)
    {
      owner.statusBarVisible=false;
      owner.toggleStatusBar(false);
      owner.altBarVisible=true;
      owner.toggleAltBar(enabled);
      
      owner.bestBeforeButton.setEnabled(!enabled);
      if(enabled) {
        owner.bestBeforeButton.setSelected(false);
        owner.removeModeButton.setForeground(Color.red);
	      instance.mode=MODE_OUT;
      } else {
	      owner.removeModeButton.setForeground(Color.black);
	      instance.mode=MODE_NONE;
      }
      owner.removeModeButton.setSelected(enabled);
	    if(owner.addModeButton.isSelected()) 
      {
        owner.addModeButton.setSelected(false);
	      if(owner.subCategoryCombo.getSelectedIndex()==-1 && owner.categoryCombo.getSelectedIndex()>=0)
          owner.reloadByCategory();
	      else if(owner.categoryCombo.getSelectedIndex()>=0)
          owner.reloadBySubcategory();
	      else
	        owner.reloadProducts(false);
	    }
      owner.addModeButton.setForeground(Color.black);
    }
    
    public void run()
    {
      // Holding syncLock keeps two mode changes from overlapping.
      synchronized(owner.syncLock)
      {
        // on the event thread, which runs it once the dialog is shown
        try { SwingUtilities.invokeAndWait(() -> {
        owner.setControlsEnabled(false);
        if(task==1) setAddMode(enabled); else
        if(task==2) setRemoveMode(enabled);
        owner.setControlsEnabled(true);
    
        dispose();
        }); } catch(Exception e) { e.printStackTrace(); }
      }
    }
  }
  
	/**
	 * Handles every action event in two passes. The first if-chain acts on the source; some
	 * branches replace component so the second pass runs for it too, for example printButton
	 * continues as okListButton and a main category with one subcategory continues as
	 * subCategoryCombo. The second pass handles the category combos, shift, the keyboard and
	 * quantity keys, releases shift and returns focus to scanField.
	 */
	class ButtonHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object component=event.getSource();
			
			handlingClick=true;
			// With clickMode 0 every event beeps, including combo changes.
			if(clickMode==0) toolkit.beep();
			
      // Quick-bar buttons carry row and product id, and the id goes in as productId.
      if(component instanceof PositionButton)
      {
        PositionButton button=(PositionButton)component;
        instance.handleProductClick(button.row, button.column, null);
      } 
      else if(component==scanField) 
      {
        try
        {
          // EAN check digit
          int csum=0;
          int coef=3;
          pendingEan="";
          // EAN check digit: the data digits are weighted 3,1,3,... starting from the digit next
          // to the check digit. Example "96385074": 7*3+0+5*3+8+3*3+6+9*3 = 86, 10-6 = 4, matching
          // the last digit. A non-digit among the data digits throws to the outer catch.
          for(int i=scanField.getText().length()-2;i>=0;i--)
          {
            csum+=Integer.parseInt(scanField.getText().substring(i, i+1))*coef;
            if(coef==3) coef=1; else coef=3;
          }
          // A sum ending in 0 gives 10, which maps to check digit 0.
          csum=10-csum%10; if(csum==10) csum=0;
            
            // Only 8, 12, 13 and 14 digit codes are accepted; a bad length or check digit beeps,
            // shows a read error, clears the field and ends the event.
            if (  scanField.getText().length()==8  ||
                  scanField.getText().length()==12 ||
                  scanField.getText().length()==13 ||
                  scanField.getText().length()==14)
            {
              try
              {
                if(csum!=Integer.parseInt(scanField.getText().substring(
                  scanField.getText().length()-1, scanField.getText().length())))
                { 
                  toolkit.beep(); setStatus(2, texts.getString("read_error")); scanField.setText(""); 
                  toolkit.beep(); handlingClick=false; return;
                }
              } catch(NumberFormatException e) { System.err.println(e); toolkit.beep();
                    setStatus(2, texts.getString("read_error")); scanField.setText(""); 
                    toolkit.beep(); handlingClick=false; return; }
            } 
            else 
            {
              toolkit.beep(); setStatus(2, texts.getString("read_error")); scanField.setText("");
              toolkit.beep(); handlingClick=false; return;
            }
            
				setStatus(3, null);
				
        // commands
        if(scanField.getText().equals("9900000000004")) {
          // This code turns add mode and then remove mode off, each through its own modal
          // WaitDialog; the next two codes switch only add or only remove mode on.
          runSyncAction(false); 
          runSyncActionRemote(false); 
        }
        else if(scanField.getText().equals("9900000000011"))
          runSyncAction(true);
        else if(scanField.getText().equals("9900000000028"))
          runSyncActionRemote(true);
        else if(scanField.getText().equals("9900000000035"))
        {
          setStatus(1, texts.getString("printing_list_"));
          // Printing is queued for run(), which builds, prints and closes the list.
          pendingAction=4;
        }
        else if(scanField.getText().startsWith("99"))
        {
          // other command codes are ignored
        }
        else if(scanField.getText().startsWith("98")) // coupon codes
				{
          // Codes starting with 98 are refused with an error dialog.
          JOptionPane.showMessageDialog(instance, texts.getString("coupon_code_scanned"),
                                        texts.getString("error"), JOptionPane.ERROR_MESSAGE);
        }
        else // product codes
        {
          DefaultListModel result;
          StockItem foundOne=null;
          boolean changed=false;
          boolean handled=false;
          boolean localEanFound=true;

          // Neither mode selected: the scan either belongs to the open edit form or opens the
          // product it maps to.
          if(!addModeButton.isSelected() && !removeModeButton.isSelected())
          {
            if(bestBeforeMode) 
            {
              // An unsaved new product is inserted first when it has a name, and its id is looked
              // up by name and category, taking the highest idx as the one just inserted.
              if(selectedProduct==null || selectedProduct.productId<=0)
              {
	              if(nameField.getText().length()<=0)
	              {
	                JOptionPane.showMessageDialog(instance, texts.getString("err_no_prod_name"),
	                                              texts.getString("error"), JOptionPane.ERROR_MESSAGE);
	              }
	              else
	              {                    
	                insertProduct(stockSpinner.getValue(), alarmGroups.selectedThreshold(),
	                  categoryCombo.getSelectedIndex(), subCategoryCombo.getSelectedIndex(), 
	                  currentImageIndex, notInListBox.isSelected(), favoriteBox.isSelected(),
	                  nameField.getText(), sortSpinner.getValue(), 
	                  alarmGroups.selectedGroupId(), (int)(priceSpinner.getValue()*1000.0));        
	                
	                result=database.query(1, 
	                  "SELECT * FROM main WHERE name='"+sqlQuote(nameField.getText())+
	                  "' AND cat1='"+categoryCombo.getSelectedIndex()+
	                  "' AND cat2='"+subCategoryCombo.getSelectedIndex()+"' ORDER BY idx DESC");

	                // get highest index (just inserted?)
	                if(result!=null && result.size()>0) 
	                {
	                  currentProductId=((StockItem)result.elementAt(0)).productId;
		                selectedProduct=((StockItem)result.elementAt(0));
	                }
	              }
              }
              
              // The code is shown in the EAN field; when it already maps to a product the user is
              // asked whether to move it, and moving deletes the old mapping in both databases
              // before inserting the new one.
              if(selectedProduct!=null && selectedProduct.productId>0)
              {
                boolean reassign=true;
                
                eanField.setText(scanField.getText());
                result=localDatabase.query(3, "SELECT * FROM ean WHERE ean='"+eanField.getText()+"'");
                if(result==null || result.size()<=0) 
                {
                  result=database.query(3, "SELECT * FROM ean WHERE ean='"+
                                        eanField.getText()+"'");
                }
                if(result!=null && result.size()>0)
                {
                  int resultCode=JOptionPane.showConfirmDialog(instance, texts.getString("ean_exists_reassign"),
                                                               texts.getString("info"), JOptionPane.YES_NO_OPTION);
                  if(resultCode==JOptionPane.NO_OPTION) reassign=false;
                }
   
                if(reassign)
                {
                  database.      execute(3, "DELETE FROM ean where ean='"+scanField.getText()+"'");
                  database.      execute(3, "INSERT INTO ean (ean, kkidx) VALUES ('"+scanField.getText()+"', '"+selectedProduct.productId+"')");
                  localDatabase.execute(3, "DELETE FROM ean where ean='"+scanField.getText()+"'");
                  localDatabase.execute(3, "INSERT INTO ean (ean, kkidx) VALUES ('"+scanField.getText()+"', '"+selectedProduct.productId+"')");
                }
              }
            } 
            else
            {
             // Outside search a known code opens its product; a mapping found only in database is
             // copied into localDatabase first.
             if (!searchActive)
             {
              localEanFound=true;              
              result=localDatabase.query(3, "SELECT * FROM ean WHERE ean='"+scanField.getText()+"'");
              if(result==null || result.size()<=0) 
              {
                result=database.query(3, "SELECT * FROM ean WHERE ean='"+
                                      scanField.getText()+"'");
                localEanFound=false;
              }
              if(result!=null && result.size()>0)
  					  { // process regular record
                EanEntry foundEan=(EanEntry)result.elementAt(0);
                if(!localEanFound) localDatabase.execute(3, "INSERT INTO ean (ean, kkidx) VALUES ('"+foundEan.ean+"', '"+foundEan.kkidx+"')");
                result=database.query(1, "SELECT * FROM main WHERE idx="+foundEan.kkidx);
                if(result.size()>0) 
                {
                  foundOne=(StockItem)result.elementAt(0);
                  scanField.setText("");
                  // With neither mode button selected, handleProductClick opens the edit form for
                  // the product.
                  instance.handleProductClick(-1, foundOne.productId, foundOne);
                }
              }
             } 
            }
  				} 
  				else 
  				{
            // In add or remove mode the code is looked up locally first, then in database;
            // localEanFound records where it was found.
            EanEntry foundEan=null;
            
            localEanFound=true;
            result=localDatabase.query(3, "SELECT * FROM ean WHERE ean='"+scanField.getText()+"'");
            if(result==null || result.size()<=0)
            {
              result=database.query(3, "SELECT * FROM ean WHERE ean='"+
                                    scanField.getText()+"'");
              localEanFound=false;
            }
						// Unknown code: the external lookup is asked for a name and category. If a
						// product with that name and category already exists the code is linked to
						// it and re-read from localDatabase, so it is processed below like any
						// known code.
						if(result==null || result.size()<=0)
            {
              setStatus(2, "Unbekannter Code");              
              
              StockItem foundProduct=fetchProductByEan(scanField.getText());
              if(foundProduct!=null)
              {                
                result=database.query(1, "SELECT * FROM main WHERE name LIKE '"+
                  sqlQuote(foundProduct.name)+"' AND cat1='"+foundProduct.category+"' AND cat2='"+foundProduct.subcategory+"'");
                if(result!=null && result.size()>0)
                {
                  StockItem existingProduct=(StockItem)result.getElementAt(0);

                  database.      execute(3, 
                                         "INSERT INTO ean (ean, kkidx) VALUES ('"+scanField.getText()+
                                         "', '"+existingProduct.productId+"')");
                  localDatabase.execute(3, 
                                         "INSERT INTO ean (ean, kkidx) VALUES ('"+scanField.getText()+
                                         "', '"+existingProduct.productId+"')");
                  handled=true;
                  result=localDatabase.query(3, "SELECT * FROM ean WHERE ean='"+scanField.getText()+"'");
                  localEanFound=true;                  
                }
                else
                {                                   
                  StringBuffer message=new StringBuffer(texts.getString("new_code_add_product1"));
                  message.append(" \""+foundProduct.name+"\" ");
                  message.append(texts.getString("new_code_add_product2"));                  
                  String category="";
                  category+=mainCategoryNames[foundProduct.category];
                  if(foundProduct.subcategory>=0)
                  {
                    category+=" / "+subCategoryNames[foundProduct.category][foundProduct.subcategory];
                  }
                  message.append(category+" "+texts.getString("new_code_add_product3"));
                  
                  int userActionCode=JOptionPane.showConfirmDialog(instance, message.toString(), texts.getString("new_code"), 
                                                                   JOptionPane.YES_NO_OPTION);

                  // Confirming creates the product with one unit in add mode or none otherwise,
                  // links the code in both databases and redraws; result is set to null so no
                  // stock change follows.
                  if(userActionCode==JOptionPane.YES_OPTION)
                  {
                    handled=true;
                    int stockAmount=0;
                    if(addModeButton.isSelected()) stockAmount=1;
                    
                    insertProduct(stockAmount, 0, foundProduct.category, foundProduct.subcategory, 0, false, false, 
                                  foundProduct.name, foundProduct.sortNum, foundProduct.productGroup, foundProduct.milliEuro);
                    
                    result=database.query(1, "SELECT * FROM main WHERE name='"+sqlQuote(foundProduct.name)+
                      "' AND cat1='"+foundProduct.category+"' AND cat2='"+foundProduct.subcategory+"'");
                    if(result.size()>0)
                    {
                      StockItem newProduct=(StockItem)result.getElementAt(0);
                      database.      execute(3, "INSERT INTO ean (ean, kkidx) VALUES ('"+
                        scanField.getText()+"', '"+newProduct.productId+"')");
                      localDatabase.execute(3, "INSERT INTO ean (ean, kkidx) VALUES ('"+
                        scanField.getText()+"', '"+newProduct.productId+"')");
                      localEanFound=true;                  
                    }
                    refreshProductList(productList);
                    setStatus(1, texts.getString("state_prod_added"));
                    result=null;
                  }
                }
              }
              
              // Still unhandled: the user may pick a product for the code by hand.
              if(!handled) 
              {
                Object[] succOptions = {
                    texts.getString("ok"), texts.getString("cancel"),
                    texts.getString("to_search")
                  };
                int userActionCode=JOptionPane.showOptionDialog(instance,
                                     texts.getString("unknown_code_add_prod"),
                                     texts.getString("new_code"),
                                     JOptionPane.DEFAULT_OPTION,
                                     JOptionPane.INFORMATION_MESSAGE,
                                     null, succOptions, succOptions[0]);
                // showOptionDialog returns the index of the chosen option, so ok (0) equals
                // YES_OPTION and to search (2) equals CANCEL_OPTION; both keep the code in
                // pendingEan until a product is tapped, and the second also opens the search.
                // Cancel (1) or closing the dialog drops the code.
                if(userActionCode==JOptionPane.YES_OPTION ||
                   userActionCode==JOptionPane.CANCEL_OPTION)
                {
                  pendingEan=scanField.getText(); 
                  setStatus(1, texts.getString("state_choose_prod_"));
                  result=null;                  
                  if(userActionCode==JOptionPane.CANCEL_OPTION) 
                    startNewSearch(); 
                } 
              }
            }
						// Known code: the mapped product is read from database.
						if(result!=null && result.size()>0) // process regular record
						{
							foundEan=(EanEntry)result.elementAt(0);
              if(!localEanFound) localDatabase.execute(3, "INSERT INTO ean (ean, kkidx) VALUES ('"+foundEan.ean+"', '"+foundEan.kkidx+"')");
              result=database.query(1, "SELECT * FROM main WHERE idx="+foundEan.kkidx);
  						if(result.size()>0) 
  						{
                  foundOne=(StockItem)result.elementAt(0);
                  // Add mode: negative stock counts as 0, one unit is added, best-before entry is
                  // offered and the quantity bar is enabled.
                  if(addModeButton.isSelected()) 
                  { // add button is pressed
                      if (foundOne.stock<0) foundOne.stock=0;
                      pendingEan="";
                      foundOne.stock++;
                      lastProduct=foundOne;
                      changed=true;
                      setStatus(1, foundOne.name+" "+
                        texts.getString("state_added_new_num")+": "+foundOne.stock);

                      // show best before expiry date dialog?
                      showBestBeforeInput(foundOne);
                      
                      for(int i=2;i<=9;i++)
                        quantityButtons[i-2].setEnabled(true);                      
                      lastActivityTime=System.currentTimeMillis();
                  } 
                  else 
                  {
                    // Remove mode: with stock, a product with stored best-before dates goes
                    // through the removal dialog, otherwise one unit is removed; with no stock
                    // only a warning appears.
                    if (foundOne.stock>0)
                    {  
                      pendingEan="";
                      boolean updateDone=showBestBefore(foundOne, true, false);
                      if(!updateDone)
                      {
                        foundOne.stock--;
                        changed=true;
                        setStatus(1, foundOne.name+" "+
                          texts.getString("state_removed_new_num")+": "+foundOne.stock);
                      } else
                      {
                        setStatus(1, foundOne.name+", "+
                          texts.getString("state_stock_modified"));
                      }
                    } else JOptionPane.showMessageDialog(instance, texts.getString("warn_stock_is_zero"), 
                                                         texts.getString("warn"), JOptionPane.WARNING_MESSAGE);
                  }
                  // Only a stock change made here is written and mirrored into the visible list,
                  // followed by a second beep when clickMode is 0.
                  if(changed)
                  {
									  updateProduct(foundOne);
                    // now update current list only
                    for(int i=0;i<productList.size();i++)
                    {
                      StockItem itemOfInterest=(StockItem)productList.elementAt(i);
                      if(itemOfInterest.productId==foundOne.productId)
                        itemOfInterest.stock=foundOne.stock;
                    }
                    refreshProductList(productList);
                    
                    if(clickMode==0) toolkit.beep();
                  }
	          } else 
	          {
	            // A mapping that points to a missing product can be deleted from both databases.
	            if(JOptionPane.showConfirmDialog(instance, texts.getString("err_non_existant_prod"), 
	                                             texts.getString("error"), JOptionPane.YES_NO_OPTION)
	               ==JOptionPane.YES_OPTION)
	            {
	              database.      execute(3, "DELETE FROM ean WHERE ean='"+
	                                     scanField.getText()+"' AND kkidx='"+foundEan.kkidx+"'");
	              localDatabase.execute(3, "DELETE FROM ean WHERE ean='"+
	                                     scanField.getText()+"' AND kkidx='"+foundEan.kkidx+"'");
	            }
	          }
			    }
        }
        }
        // The field is cleared for the next scan after every processed code.
        scanField.setText("");
        }
        catch(NumberFormatException e) { e.printStackTrace(); }
			} 
      else if(component==calendar)
      {
        // Shows the picked date on the ok button as day.month.year; Date.getMonth counts from 0
        // and getYear from 1900.
        okButton.setText(calendar.getDate().getDate()+"."+(calendar.getDate().getMonth()+1)+"."+(calendar.getDate().getYear()+1900));
      } 
      else if(component==bestBeforeButton && !calendarDialog.isVisible())
			{
          // In add or remove mode the date dialog opens for the stored product; otherwise run()
          // performs a full best-before check.
          if (addModeButton.isSelected() || removeModeButton.isSelected())
          calendarDialog.setVisible(true); else pendingAction=2;
			} 
      else if(component==deactivateButton)
			{
			  // Confirming turns tracking off for the product by setting its average offset to 0,
			  // which makes showBestBefore return false, and deletes its stored dates.
			  if(JOptionPane.showConfirmDialog(instance, texts.getString("deactivate_bb_mgmnt"), 
			                                   texts.getString("deactivate"), JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)
        {
          calendarDialog.setVisible(false);
          database.execute(1, "UPDATE main SET bbavg=0 WHERE idx="+bestBeforeProductId);
          database.execute(8, "DELETE FROM bestbefore WHERE kkidx="+bestBeforeProductId);
          if(subCategoryCombo.getSelectedIndex()==-1 && categoryCombo.getSelectedIndex()>=0) 
            reloadByCategory();
          else if(categoryCombo.getSelectedIndex()>=0) 
            reloadBySubcategory();
          else
            reloadProducts(false);
        }
			} 
      else if(component==okButton)
			{
			  Calendar bestBeforeDate=Calendar.getInstance();
        bestBeforeDate.setTime(calendar.getDate());
				calendarDialog.setVisible(false);
				bestBeforeButton.setEnabled(false);
				// Offset of the picked date from now, in seconds.
				long offset=(bestBeforeDate.getTimeInMillis()-System.currentTimeMillis())/1000;
        // A first date sets the average to its offset.
        if(bestBeforeAverage==0) 
        {
          database.execute(1, "UPDATE main SET bbavg="+
                           offset+" WHERE idx="+bestBeforeProductId);
        } 
        else 
        {
          // Tracked products update the average as 90 percent old plus 10 percent new. Example:
          // 864,000 (10 days) and a new offset of 432,000 (5 days) give 777,600 + 43,200 =
          // 820,800.
          bestBeforeAverage=(int)(bestBeforeAverage*0.9+offset*0.1);
          database.execute(1, "UPDATE main SET bbavg="+
                           bestBeforeAverage+" WHERE idx="+bestBeforeProductId);
        }
        
        // The date itself is stored in seconds for the product, then the captured id and average
        // are reset.
        database.execute(8, 
          "INSERT INTO bestbefore (bb, kkidx) VALUES ('"+bestBeforeDate.getTimeInMillis()/1000+"', '"+bestBeforeProductId+"')");
        
        bestBeforeProductId=-1;
        bestBeforeAverage  =-1;
        
        if(subCategoryCombo.getSelectedIndex()==-1 && categoryCombo.getSelectedIndex()>=0) 
          reloadByCategory();
        else if(categoryCombo.getSelectedIndex()>=0) 
          reloadBySubcategory();
        else     
          reloadProducts(false);
			} 
      else if(component==deleteEanButton)
      {
        // Only a saved product in the open form with an EAN shown can lose its mapping; the status
        // line reports the deletion in every case.
        if(bestBeforeMode && selectedProduct!=null && selectedProduct.productId>0 && eanField.getText().length()>0) {
          database.      execute(3, "DELETE FROM ean WHERE ean='"+eanField.getText()+"'");
          localDatabase.execute(3, "DELETE FROM ean WHERE ean='"+eanField.getText()+"'");
          eanLabel.setEnabled(false);
          deleteEanButton.setEnabled(false);
          eanField.setText("");
        }
        setStatus(3, texts.getString("ean_deleted"));
      } 
      else if(component==okProductButton)
      {
        handleProductButton(1);
      } 
      else if(component==cancelProductButton)
      {
        handleProductButton(2);
      } 
      else if(component==deleteProductButton)
      {
  		  String question;
  		  
  		  question=texts.getString("really_delete_prod");

  		  if(JOptionPane.showConfirmDialog(instance, question, 
                                         texts.getString("del"), JOptionPane.YES_NO_OPTION)
  		     ==JOptionPane.YES_OPTION)
        {
          handleProductButton(3);
        }
      } 
      else if(component==stockPlusButton)
      {
        // Adding in the form offers best-before entry; for tracked products cancel is disabled as
        // well.
        if(selectedProduct!=null && selectedProduct.bestBeforeAverage>0) 
          cancelProductButton.setEnabled(false);
        showBestBeforeInput(selectedProduct);
        stockSpinner.setValue(stockSpinner.getValue()+1);
        if(selectedProduct!=null) selectedProduct.stock=stockSpinner.getValue();
      } 
      else if(component==stockMinusButton)
      {
        int value=stockSpinner.getValue();
        // At 0 nothing happens; a tracked product opens the removal dialog with decrement set
        // before the form's count drops by one.
        if (value>0)
        {
          if(selectedProduct!=null && selectedProduct.bestBeforeAverage>0) 
          {
            cancelProductButton.setEnabled(false);
            showBestBefore(selectedProduct, false, true);
          }
          value--;
          stockSpinner.setValue(value);
          if(selectedProduct!=null) selectedProduct.stock=stockSpinner.getValue();
        }
      } 
      else if(component==alarmPlusButton)
      {
        alarmSpinner.setValue(alarmSpinner.getValue()+1);
      } 
      else if(component==alarmMinusButton)
      {
        int value=alarmSpinner.getValue();
        // The threshold does not go below 0.
        if (value>0) value--;
        alarmSpinner.setValue(value);
      } 
      else if(component==productGroupCombo)
      {
        // Index 0 of productGroupCombo is treated as no group. Switching from 0 to a group keeps
        // the product's own threshold in selectedProduct and lastSubGroupAlarm and shows the
        // group's; switching back to 0 restores the own threshold; moving between groups passes
        // the previous index to alarmGroups.setThreshold and shows the new group's threshold.
        if(lastGroupIndex==0 && productGroupCombo.getSelectedIndex()>0) 
        {
          if(selectedProduct!=null) selectedProduct.threshold=alarmSpinner.getValue();          
          lastSubGroupAlarm=alarmSpinner.getValue();          
          alarmSpinner.setValue(alarmGroups.selectedThreshold());
          alarmLabel.setText(texts.getString("group_alert")+":");
        } else
        if(lastGroupIndex>0 && productGroupCombo.getSelectedIndex()==0) 
        {
          alarmGroups.setThreshold(lastGroupIndex);
          if(selectedProduct!=null) alarmSpinner.setValue(selectedProduct.threshold);
          else alarmSpinner.setValue(lastSubGroupAlarm);
          alarmLabel.setText("Einkaufsalarm:");
        } else
        if(productGroupCombo.getSelectedIndex()>0)
        {
          alarmGroups.setThreshold(lastGroupIndex);
          alarmSpinner.setValue(alarmGroups.selectedThreshold());
        }
        lastGroupIndex=productGroupCombo.getSelectedIndex();
      } 
      else if(component==productImageButton)
      {
        // After IconPickerDialog's constructor returns, the button shows the image at
        // currentImageIndex.
        new IconPickerDialog(instance);
        
        productImageButton.setIcon(productImages[currentImageIndex]);
      } 
      else if(component==moveProductButton)
      {
	      // Opens the move overlay for the form's product: the current category names are shown,
	      // both move combos start with no selection, the subcategory combo and move button are
	      // disabled, and the form closes before the overlay opens.
	      DefaultListModel foundOne=
	        database.query(1, "SELECT * FROM main where idx="+currentProductId);
        StockItem product=(StockItem)foundOne.elementAt(0);
        currentCategoryLabel.setText(mainCategoryNames[product.category]);
        if(product.subcategory>=0)
        {
          currentSubCategoryLabel.setText(subCategoryNames[product.category][product.subcategory]);
        } else currentSubCategoryLabel.setText(" ");
        subCategoryMoveCombo.setSelectedIndex(-1);
        subCategoryMoveCombo.setEnabled(false);
        
        subCategorySelect.setSelectedIndex(-1);
	      moveButton.setEnabled(false);
	          
	      switchPanel(false, productFormPanel, true);
	          
	      subCategorySelect.setSelectedIndex(-1);
	          
        switchPanel(true,  categoryEditPanel, true);
      } 
      else if(component==subCategorySelect)
      {
        // Choosing a main category lists its subcategories without the final all entry; a category
        // with a single subcategory selects it and locks the combo.
        if(subCategorySelect.getSelectedIndex()>=0) {
          subCategoryMoveCombo.setEnabled(true);
          moveButton.          setEnabled(true);
          subCategoryMoveModel.      clearItems();
          subCategoryMoveModel.      setItemsCount(
            subCategoryNames[subCategorySelect.getSelectedIndex()],
            subCategoryNames[subCategorySelect.getSelectedIndex()].length-1);
          if (    subCategoryNames  [subCategorySelect.getSelectedIndex()].length==2) 
          {
            subCategoryMoveCombo.setSelectedIndex(0);
            subCategoryMoveCombo.setEnabled(false);
          }
          else 
            subCategoryMoveCombo.setSelectedIndex(-1);
        }
      } 
      else if(component==cancelMoveButton)
      {
        switchPanel(false, categoryEditPanel, true);
      } 
      else if(component==moveButton)
      { 
		      // move to a different display category
		      database.execute(1, "UPDATE main SET cat1="+
		        subCategorySelect.getSelectedIndex()+", cat2="+subCategoryMoveCombo.getSelectedIndex()+
		        " WHERE idx="+currentProductId);
          
          // After the update the overlay closes and a category view is reloaded.
          switchPanel(false, categoryEditPanel, true);
          
          if(subCategoryCombo.getSelectedIndex()==-1 && categoryCombo.getSelectedIndex()>=0) 
            reloadByCategory();
          else if(categoryCombo.getSelectedIndex()>=0) 
            reloadBySubcategory();
      } 
      else if(component==printButton)
	    {
        shoppingListPanel.printShoppingList();
        // Printing also saves and closes the list, by continuing as okListButton.
        component=okListButton;
	    }
      // close event by ok button or print-button    
      if(component==okListButton)
      {
        // The body text is saved as listnotes in the misc table, escaped with sqlQuote.
        String shoppingNote=shoppingListPanel.getBodyText();
        database.execute(2, "UPDATE misc SET listnotes='"+sqlQuote(shoppingNote)+"'");
        switchPanel(false, shoppingPanel, true);
      } 
      else if(component==cancelListButton)
      {
        switchPanel(false, shoppingPanel, true);
      } 
      else if(component==cancelAccountButton)
      {
        switchPanel(false, searchPanel, true);
      } 
      else if(component==loginButton ||
              component==passwordField)
      {
        // Login stores the typed credentials in the worker, writes them to the config file and
        // retries startup.
        switchPanel(false, accountPanel, true);
        database.setUser(userField    .getText());
        database.setPassword(new String(passwordField.getPassword()));
        saveConfig();
        startup();
      } 
      else if (component==registerButton)
      {
        // Opens a registration page in the browser; an IOException is shown in a dialog.
        BrowserLauncher browser=new BrowserLauncher();
        try {
          browser.openUrl("http://www.stock-app.example/register.php", false);
        } catch(IOException e) {
          JOptionPane.showMessageDialog(instance, e.getLocalizedMessage(), texts.getString("error"), JOptionPane.ERROR_MESSAGE);
        }        
      }
      else if (component==infoLinkButton)
      {
        BrowserLauncher browser=new BrowserLauncher();
        try {
          browser.openUrl("http://www.stock-app.example/", false);
        } catch(IOException e) {
          JOptionPane.showMessageDialog(instance, e.getLocalizedMessage(), texts.getString("error"), JOptionPane.ERROR_MESSAGE);
        }
      }
      else if (component==exitButton)
      {
        int resultCode=-1;
        // Exit asks for confirmation unless exitWithoutSave is set; a confirmed exit saves the
        // config, shuts the database worker down and ends the process.
        if(!exitWithoutSave)
        {
          resultCode=JOptionPane.showConfirmDialog(instance, texts.getString("really_exit_app"), 
                                                   texts.getString("exit"), JOptionPane.YES_NO_OPTION);
        }
        if(exitWithoutSave || 
           resultCode==JOptionPane.YES_OPTION)
        {
  			  if(!exitWithoutSave) saveConfig();
  			  database.shutdown();
  			  instance.dispose();
  			  System.exit(0);
        }
      } 
      else if(component==infoButton)
      {
        // Shows the counts of products and EAN mappings, read with COUNT queries whose rows come
        // back as Integer.
        int articles=0;
        int ean=0;
        String kmBuild = "0.94";
        
        DefaultListModel foundOne=database.query(
          4, "SELECT COUNT(*) FROM main");
        if(foundOne!=null && foundOne.size()>0)
          articles=((Integer)foundOne.elementAt(0)).intValue();          
        
        foundOne=database.query(
          5, "SELECT COUNT(*) FROM ean");
        if(foundOne!=null && foundOne.size()>0)
          ean=((Integer)foundOne.elementAt(0)).intValue();          
            
        JOptionPane.showMessageDialog(instance,
          "KaufKauf\u00AE V"+kmBuild+"\r\n"+
          "\u00A9 2007-2013 by Example Software http://www.stock-app.example\r\n"+
          "Aktuell verwaltet: "+articles+" Produkte und "+ean+" EANs",
          "Info", JOptionPane.INFORMATION_MESSAGE);
      } 
      else if(component==helpButton)
      {
        // The manual is loaded only the first time; later the help view keeps its page. Help opens
        // without the keyboard.
        if(helpView.getCurrentUrl()==null) helpView.setUrl("http://www.stock-app.example/manual/");
        switchPanel(true, helpPanel, false);
      } 
      else if(component==prevButton)
      {
        helpView.back();
      } 
      else if(component==nextButton)
      {
        helpView.forward();
      } 
      else if(component==closeHelpButton)
      {
        switchPanel(false, helpPanel, false);
      } 
      else if(component==configButton)
      {
        // After the settings dialog returns, its hidden mask is applied: both category combos are
        // refilled, the selections are cleared and the view falls back to the full list.
        SettingsDialog dialog=new SettingsDialog(instance);
        
        int newHiddenMask=dialog.hiddenMask;
        categoryCombo   .     removeAllItems();

        categoryCombo   .     setHiddenMask(newHiddenMask);
        categoryCombo   .     fillItems(mainCategoryNames, mainCategoryNames.length);
        categoryCombo   .     setSelectedIndex(-1);
        subCategoryCombo.     setSelectedIndex(-1);
        subCategoryModel.     clearItems();
        subCategorySelect.removeAllItems();
        subCategorySelect.    setHiddenMask(newHiddenMask);
        subCategorySelect.    fillItems(mainCategoryNames, mainCategoryNames.length-1);
        
        if(subCategoryCombo.getSelectedIndex()>=0) 
          component=subCategoryCombo;
        else 
        if(categoryCombo.getSelectedIndex()>=0) 
          component=categoryCombo;
        else 
          reloadProducts(true);
      } 
      else if(component==addModeButton)
      {
        // The toggle's new state is passed on, and the modal WaitDialog applies it.
        instance.runSyncAction(addModeButton.isSelected());
      } 
      else if(component==removeModeButton)
      {
        instance.runSyncActionRemote(removeModeButton.isSelected());
      } 
      else if(component==searchButton)
      {
        startNewSearch();
      } 
      else if(component==groupsButton)
      {
        // Shows the product-group editor in place of the grid, scrolled to the top.
        switchPanel(true, alarmGroups, true);
        productScroll.getVerticalScrollBar().setValue(0);        
      }
      else if(component==listButton)
      {
        // Building the list is queued for run(); the controls are disabled here and stay so while
        // the shopping panel shows.
        setStatus(1, "Erzeuge Einkaufsliste...");
        setControlsEnabled(false);
        pendingAction=3;
      }

      // registered by a number of non-numpad buttons
      if(component==categoryCombo)
      {
        // The final show-all entry resets both combos and loads the full list; any other main
        // category fills the subcategory combo from subCategoryNames and loads the category.
        if(categoryCombo.getSelectedIndex()==mainCategoryNames.length-1)
        {
	  				// unassigned category selected, list-all
	  				subCategoryCombo.setSelectedIndex(-1);
	  				subCategoryModel      .clearItems();          
	  				categoryCombo   .setSelectedIndex(-1);
	  				reloadProducts(true);
	  			} else if(categoryCombo.getSelectedIndex()>=0)
	  			{
	  				if(categoryCombo.getSelectedIndex()==mainCategoryNames.length-1) 
	  				{
	  					subCategoryCombo.setEnabled(false);
	  				} 
	  				else 
	  				{
	  					subCategoryCombo.setEnabled(true);
	  					subCategoryModel.setItems(subCategoryNames[categoryCombo.getSelectedIndex()]);
	  					// A single real subcategory is selected automatically, and component is
	  					// redirected so the subcategory branch below loads it.
	  					if(subCategoryNames[categoryCombo.getSelectedIndex()].length==2)
	  					{
	  						subCategoryCombo.setSelectedIndex(0);
	  						component=subCategoryCombo;
	  					} 
	  					else 
	  					{
	  						subCategoryCombo.setSelectedIndex(-1);
	  					}
	  				}
	  				reloadByCategory();
	  			}
        }
        if(component==subCategoryCombo)
				{
					if(subCategoryCombo.getSelectedIndex()>=0) 
          {
						// Picking the entry whose text is alle drops the subcategory filter and
						// shows the whole main category.
						if("alle".equals(subCategoryNames[categoryCombo.getSelectedIndex()][subCategoryCombo.getSelectedIndex()]))
						{
						  subCategoryCombo.setSelectedIndex(-1);
							reloadByCategory();
						}
						else reloadBySubcategory();
					}
				} 
        else
        if(component==shiftButton) 
        {
          setShiftIcon(shiftButton.isSelected());
        } 
        else
        if(keypadButtons[0].isVisible()) 
        {
          // Special cells send their virtual keys; index 37 (KEY_COUNT-15) is enter and 49
          // (KEY_COUNT-3) is delete.
          if(component==keypadButtons[11]) 
          {
            sendKey(KeyEvent.VK_BACK_SPACE, "");
          } 
          else 
          if(component==keypadButtons[12]) 
          {
            sendKey(KeyEvent.VK_UP, "");
          } 
          else 
          if(component==keypadButtons[25]) 
          {
            sendKey(KeyEvent.VK_DOWN, "");
          } 
          else 
          if(component==keypadButtons[38]) 
          {
            sendKey(KeyEvent.VK_LEFT, "");
          } 
          else 
          if(component==keypadButtons[KEY_COUNT-1]) 
          {
            sendKey(KeyEvent.VK_RIGHT, "");
          } 
          else 
          if(component==keypadButtons[KEY_COUNT-3]) 
          {
            sendKey(KeyEvent.VK_DELETE, "");
          } 
          else 
          if(component==keypadButtons[KEY_COUNT-15]) 
          {
            sendKey(KeyEvent.VK_ENTER, "");
          } 
          else 
          {
            // Any other cell types the first character of its label.
            for(int i=0; i<KEY_COUNT; i++)
              if(component==keypadButtons[i]) 
                sendKey(KeyEvent.VK_UNDEFINED, keyLabels[i]);
          }
          // Quantity button n adds n-1 to the product just added, since the scan or tap already
          // added one; example: after one add, pressing 4 adds 3 more for a total of 4. All
          // quantity buttons are then disabled, so this works once per add.
          for(int i=2;i<=9;i++)
            if(component==quantityButtons[i-2])
            {
              lastProduct.stock+=(i-1);
              setStatus(1, lastProduct.name+" "+
                texts.getString("state_added_new_num")+": "+lastProduct.stock);
              
              updateProduct(lastProduct);
              refreshProductList(productList);
              
              for(int j=2;j<=9;j++)
                quantityButtons[j-2].setEnabled(false);
            }
        }
        if(component!=shiftButton && shiftButton.isSelected()) 
        {
          // Shift releases itself after any other button except enter.
          if(component!=keypadButtons[KEY_COUNT-15]) 
          {
            shiftButton.setSelected(false);
            shiftButton.setIcon(shiftIcon);
          }
        }
				// Focus returns to scanField unless a search or text overlay needs it.
				if(!searchActive && !searchRequested && !suppressFocus) scanField.grabFocus();
        handlingClick=false;
			}
		}
  
  class FocusHandler implements FocusListener  {
    public void focusGained(FocusEvent event) {
      // Any field other than scanField that gains focus becomes the on-screen keyboard's target,
      // and scanField's text is cleared.
      if(event.getSource()!=scanField) {
        scanField.setText("");
        lastFocused=(JComponent)event.getSource();
      }
    }
    public void focusLost(FocusEvent event)   {
    }
  }
  
  static class SearchKeyListener extends KeyAdapter 
  {
    final MainWin owner;
    
    SearchKeyListener(MainWin me)
    {
      owner=me;
    }
    
    public void keyReleased(KeyEvent event) 
    {
      // Refreshes results after each released key in searchField, which covers a physical keyboard
      // and the press and release pairs sent by sendKey.
      if(event.getSource()==owner.searchField) owner.refreshSearchResults();
    }
  }
  
  static class WindowCloseListener extends WindowAdapter {
    final MainWin owner;
    WindowCloseListener(MainWin me)
    {
      owner=me;
    }
    public void windowClosing(WindowEvent e) {
      // Closing the window goes through the exit button's handling, so it asks for confirmation
      // and saves the config the same way.
      owner.buttonHandler.actionPerformed(new ActionEvent(owner.exitButton, 0, ""));
    }
  }
  
}
