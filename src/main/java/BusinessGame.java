/*
 * Runs a single-screen shop management game on a FullCanvas, driven by one worker thread in run()
 * that steps a state machine on gameState (and, inside play state 40, on subState), then repaints
 * and sleeps out frameDelay. The key callbacks only record input into pendingKey, keyEvent and
 * keyRepeatDir; the per-frame handlers handleNavKey, handleMenuKey and updateState consume and
 * clear it on the next frame. In play, playTime grows by frameDelay each frame and each full 1000
 * ms runs runDay, which moves fans, customers and money, with pickRandomEvent on every 30th day.
 * Purchases in the buy menus set flags and counters in buildings, staffHired, idolContracts and
 * adLevels, and these feed back into the next days and the drawn scene. Nearly all state is static
 * and shared by the worker thread, paint and the key and command callbacks. Settings and a saved
 * game live in two record stores with fixed byte layouts.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class BusinessGame extends FullCanvas
  implements Runnable, CommandListener
{
  /**
   * Raw key codes for keypad keys 2, 8, 4 and 6 (their character codes); keyPressed treats them as
   * up, down, left and right besides the game-action mapping.
   */
  private static final byte KEY_UP_ALT = 50;
  private static final byte KEY_DOWN_ALT = 56;
  private static final byte KEY_LEFT_ALT = 52;
  private static final byte KEY_RIGHT_ALT = 54;
  /**
   * These four codes are the only keys keyPressed stores in pendingKey; the handlers treat right
   * soft as back, and left soft, back and fire as confirm.
   */
  private static final byte KEY_LEFT_SOFT = -6;
  private static final byte KEY_RIGHT_SOFT = -7;
  private static final byte KEY_BACK = -10;
  private static final byte KEY_FIRE = -5;
  /**
   * Pixel source for the translucent branch of drawPanelBox, read with drawRGB as 128 by 43 pixels
   * at scan length 128, so 5504 of its 5850 entries are used.
   */
  static int[] screenBuffer;
  /**
   * Fill value for every screenBuffer entry; drawRGB is called with alpha processing on.
   */
  private static final int EMPTY_PIXEL = 483183820;
  static int extraCount = 0;

  /**
   * Logical playfield size; panelX and panelY centre it on the real screen, and much drawing code
   * repeats 176 and 208 as literals, so changing these alone does not resize the layout.
   */
  public static final int PANEL_WIDTH = 176;

  public static final int PANEL_HEIGHT = 208;
  /**
   * Real canvas size read once in the constructor; used for full-screen clips.
   */
  private static int screenWidth;

  private static int screenHeight;

  /**
   * paint resets currentFont to this at its start and end, since drawOutlinedText switches the
   * Graphics to a large font.
   */
  private static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public static Font currentFont;
  /**
   * Background fill of the purchase confirmation screens (subStates 20 to 26).
   */
  private static final int PANEL_BG_COLOR = 13421823;
  /**
   * Left edge of the centred panel; negative when the screen is narrower than 176.
   */
  private static int panelX;

  private static int panelY;

  /**
   * Created in state 0; randomInt dereferences it, so no random call may happen before state 0 has
   * run.
   */
  private static Random random;

  /**
   * Owning MIDlet, used by fetchRemoteText to read the HTTP reply.
   */
  private static SMIDlet midlet;
  /**
   * Indexed by menuCursor in the difficulty menu; the chosen index becomes difficulty and selects
   * goalAmounts and the starting money in resetGame.
   */
  private static final String[] difficultyNames = { "简单", "容易", "困难" };

  /**
   * Entry 3 is overwritten each title frame by drawTitleMenu with the sound label plus its on or
   * off state.
   */
  private static final String[] mainMenuItems = { "开始游戏", "载入进度", "游戏信息", "音效:", "退出游戏" };

  private static final String[] pauseMenuItems = { "返回游戏", "保存进度", "载入进度", "音效:", "游戏信息", "结束游戏" };

  /**
   * Indexed through the *MenuIds and *Ids byte tables; ids 0 to 24 also have a 20-pixel icon
   * column in iconImage at id * 20, ids 25 and up are category names with no icon.
   */
  private static final String[] itemNames = { "烘发机", "焗油机", "多功能机", "按摩椅", "按摩床", "高级按摩床", "洗头椅", "洗头床", "智能洗头床", "小型台", "中型台", "智能台", "美发总监", "保安", "清洁工", "大堂经理", "发放传单", "优惠券", "街头广告", "电视广告", "罗雪鹃", "张得培", "李纹", "华仔", "发哥", "发廊设备", "明星代言", "工作人员", "宣传广告", "洗发区", "收银台", "按摩区", "烫染区" };

  /**
   * Per star: [0] is the description shown while browsing, [1] the slogan wrapped into the overlay
   * while the star's contract is above 7 days.
   */
  private static final String[][] idolTexts = { { "靓丽的广告明星", "一流设计，一流服务。" }, { "帅气的体育明星", "要流行，来靓女" }, { "实力派的美女歌手", "时尚从这里开始" }, { "声名显赫的影坛巨星", "在这里为您打造最顶级潮流的发型！" }, { "无与伦比的天皇巨星", "从这里出去的都是最棒的！" } };

  /**
   * Twelve descriptions in groups of three, one group per build category; showBuyMessage picks
   * menuCursor plus 0, 3, 6 or 9 for subStates 15 to 18.
   */
  private static final String[] equipmentDescriptions = { "普通的洗头用座椅", "顾客可以舒适地躺着洗头", "可以按顾客体型自动调整", "比较简单的收银台", "速度更快，服务更周到", "最快速度满足顾客的需要", "可以坐着接受按摩", "可以躺着享受按摩，睡着了也没关系", "高科技的按摩床，上去了不想下来", "烫发的基本配置", "除了基本功能，还可以焗油", "美发同时，对头发进行最周到的护理" };

  /**
   * Per campaign: [0] is shown while browsing, [1] is the notice shown after the campaign starts,
   * via pendingEvent = campaign index + 1.
   */
  private static final String[][] promotionTexts = { { "在街上散发广告传单", "人们渐渐知道了这里" }, { "推出美容美发优惠服务", "人们开始对这里产生兴趣" }, { "在街头竖立广告牌做宣传", "光顾发廊的人日益增加" }, { "在电视上做广告宣传", "人们蜂拥而来" } };

  /**
   * Event texts chosen by pickRandomEvent with a 1-based eventIndex: the first ten change money by
   * eventPercentages, the next two are staff departures shown after the staff name, the rest are
   * plain notices.
   */
  private static final String[] eventTexts = { "工商局查出偷税漏税，罚你", "有小流氓在店里闹事，损失", "小偷偷了客人的东西,赔客人", "政府机关来检查，送出", "卫生不合格列入黑名单，损失", "服务好，回头客多，增加收入", "有名人来到店里，收入增加", "被杂志做为A级店重点推荐，收入增加", "节假日，美容美发的人增多，多赚", "天气好，人们都来光顾,多收入", "嫌他的薪水太低了,所以他离开了", "向你提出辞职,他抱怨发廊生活太辛苦", "顾客非常喜欢这个发廊", "你应该多雇佣工作人员", "防止小偷顺手牵羊,要提醒大家小心", "应该为顾客带来好的服务", "大家心情好了,自然人数就多了", "有必要时,做一点商业炒作也是好的", "雇佣大堂经理可以有效的管理", "发廊的服务吸引了更多的人", "客人的需要要及时满足", "发廊内的垃圾要及时清洁", "添置设备能够增加发廊顾客人数", "保安可以减少顾客丢东西的情况", "明星代言可以影响大家的心情" };

  /**
   * Indexed by pendingEvent - 10 when runDay reports a fans band crossing.
   */
  private static String[] customerComments = { "顾客开始讨厌这个发廊了", "顾客对发廊有点意见", "顾客渐渐喜欢这个发廊了", "顾客对这个发廊比较满意", "顾客爱上这个发廊了" };

  /**
   * 1-based index into eventTexts for the last random event; 0 when none is pending.
   */
  private static int eventIndex;

  /**
   * Slot in staffHired that the last departure event cleared; used to prefix the staff name.
   */
  private static int staffIndex;

  /**
   * Signed money change of the last event, already added to money; the notice shows its absolute
   * value.
   */
  private static int eventMoneyDelta;

  /**
   * Percent of current money applied by events 1 to 10. For example money 2000 and -30 gives a
   * change of -600.
   */
  private static final int[] eventPercentages = { -10, -30, -30, -20, -10, 10, 10, 20, 20, 20 };

  /**
   * Costs of the twelve buildable items, indexed category * 3 + tier, with categories in
   * build-menu order; the same index is used in buildings and buildCapacity.
   */
  private static final int[] buildCosts = { 1000, 1500, 2500, 500, 1000, 1700, 100, 800, 1600, 700, 1200, 1500 };

  /**
   * Capacity each built item adds in maxCustomers on top of the base 150.
   */
  private static final int[] buildCapacity = { 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100 };

  /**
   * Signing cost per star, checked against money in handleMenuKey and subtracted on confirmation.
   */
  private static final int[] idolCosts = { 500, 1000, 2000, 3000, 5000 };

  /**
   * Fans added on each day a star's contract is running; a 10-day contract of the last star adds
   * 7000 fans in total.
   */
  private static final int[] idolFanBonus = { 200, 300, 500, 600, 700 };
  private static final int[] staffCosts = { 300, 500, 700, 900 };
  private static final int[] adCosts = { 300, 600, 1000, 1500 };

  /**
   * Peak customers an ad campaign adds; runDay scales it by how far the campaign's day counter is
   * from 10.
   */
  private static final short[] adBonusSteps = { 100, 200, 300, 400 };

  /**
   * Money that wins the game for each difficulty; run() checks it at the start of every business
   * tick.
   */
  private static final int[] goalAmounts = { 20000, 25000, 30000 };
  /**
   * Each of these byte tables lists itemNames indices in the order a menu draws them, so
   * menuCursor indexes both the table and the matching cost or state array.
   */
  private static final byte[] buyMenuIds = { 25, 26, 27, 28 };

  private static final byte[] buildMenuIds = { 29, 30, 31, 32 };

  private static final byte[] washMenuIds = { 6, 7, 8 };

  private static final byte[] cashMenuIds = { 9, 10, 11 };

  private static final byte[] massageMenuIds = { 3, 4, 5 };

  private static final byte[] hairMenuIds = { 0, 1, 2 };

  private static final byte[] idolIds = { 20, 21, 22, 23, 24 };

  /**
   * Order of staff in staffHired and staffCosts; staffHired[i] belongs to itemNames[staffIds[i]].
   */
  private static final byte[] staffIds = { 14, 13, 12, 15 };

  private static final byte[] adIds = { 16, 17, 18, 19 };
  /**
   * Lines read by the message, notice and overlay drawing code; showBuyMessage sets it to null
   * before SMIDlet.wrapText, and screens that draw it need it non-null.
   */
  public static Vector messageList;
  /**
   * Top line index in message boxes, or the scroll offset in pixels in the scrolling text states 4
   * and 16.
   */
  private static int menuScroll;
  private static int fontHeight;
  /**
   * Highlighted row in the current menu; menuCount is its row count, and cursor moves wrap within
   * 0..menuCount-1.
   */
  private static int menuCursor;
  private static int menuCount;

  /**
   * Top-level screen: 0 init, 1 and 100 splash, 3 title, 4 and 16 scrolling text, 11 name entry,
   * 12 and 13 intro, 17 message box, 18 timed notice, 20 to 24 menus, 40 play, 41 play start, 45
   * win, 61 network fetch.
   */
  public static int gameState;

  /**
   * State handled on the previous frame; states compare it with gameState to do one-time setup on
   * entry.
   */
  public static int lastState;
  /**
   * Screen inside state 40: 0 play, 1 back from a notice, 10 to 18 buy menus, 20 to 26 purchase
   * confirmation.
   */
  private static int subState;

  /**
   * Direction held down: -2 up, -1 left, 1 right, 2 down, 0 none; set on press, cleared on any
   * release, and used for key repeat.
   */
  private static int keyRepeatDir;

  /**
   * One-shot direction of the latest press, same codes as keyRepeatDir; handlers read it once and
   * clear it.
   */
  private static int keyEvent;

  /**
   * Set by hideNotify and exitGame; run() returns at its next check, and showNotify clears it.
   */
  private static boolean paused;

  /**
   * Handshake between run() and paint: run sets it before repainting and spins until paint clears
   * it, so game state is not changed while a frame is drawn.
   */
  private static volatile boolean repaintPending;
  private static boolean musicOn = false;

  /**
   * True while a game session exists; selects whether info screens return to the pause menu or the
   * title.
   */
  private static boolean gameStarted;

  /**
   * Keeps a message, notice or win screen up; keyPressed clears it to dismiss the screen.
   */
  private static boolean transitionActive;

  /**
   * Target frame length in ms; run() sleeps out the rest, and in play the same value is added to
   * playTime.
   */
  private static int frameDelay;

  /**
   * Alternates while a key is held, so the menu handlers repeat a held direction on every second
   * frame.
   */
  private static int keyToggle;

  /**
   * Last soft, back or fire key code; the handlers act on it and reset it to 0 so each press is
   * handled once.
   */
  private static int pendingKey;

  private static byte pendingCommand;

  private static long frameStartTime;

  private static long frameElapsed;

  /**
   * Shared loop counter used by many static methods; a method that loops over it must not call
   * another method that also uses it inside that loop.
   */
  private static int loopIndex;

  private static int textIndex;

  /**
   * Scratch value shared across methods (picked key direction, sprite column, counts); it holds no
   * meaning between calls.
   */
  private static int tempValue;

  /**
   * Title animation counter in state 3 and scratch loop counter in drawMainScreen.
   */
  private static int tickCounter = 0;

  private static int tempX;

  private static int tempY;
  private static int textX;
  private static int textY;
  private static int clipX;
  private static int clipY;
  /**
   * Rectangle setPanelClip intersects every clip with; it is the whole panel normally and one 44
   * by 52 tile during a reveal.
   */
  private static int revealX;
  private static int revealY;
  private static int revealW;
  private static int revealH;
  /**
   * Frames left in the tile-by-tile reveal started by startReveal; while above 0 no business time
   * passes.
   */
  private static int revealSteps;
  public static Image backgroundImage;
  public static Image titleImage;
  public static Image ballImage;
  static boolean navPending = false;
  private static Image iconImage;
  private static Image resImage;
  private static Image infoImage;
  private static Image spotImage;
  private static Image girlImage;
  private static Image signImage;
  private static Image signAltImage;
  private static Image numberImage;
  private static Image yesNoImage;
  private static Image arrowImage;
  /**
   * Player name from the TextBox, stored by savePara and saveGame.
   */
  private static String playerName;
  private static String playerPhone = "";
  /**
   * Days played; every 30th day triggers a random event, and calcScore lowers the score as it
   * grows.
   */
  private static int dayCount;
  /**
   * Play time in ms since the last business tick; each 1000 ms runs one day.
   */
  private static int playTime;
  /**
   * Cash in G; events scale it by percentages and the win check compares it with goalAmounts.
   */
  private static int money;
  private static int customers;
  /**
   * Kept in 0..9999 by runDay; its band decides whether customers rise or fall by 10 per day.
   */
  private static int fans;
  /**
   * Frame counter in play and win screens; its bits choose sprite frames and its remainders drive
   * walking paths, reset to 0 past 1073741823.
   */
  private static int animTick;
  /**
   * Score stored by savePara; set by calcScore on a win and to 0 on bankruptcy.
   */
  private static int saveScore;
  /**
   * 0 below capacity, 1 when capacity was just reached and the full notice is due, 2 when the
   * notice was shown or is held back.
   */
  private static int overflowFlag;
  /**
   * 0, 1 or 2; selects goal, starting money and the share of customers earned per day.
   */
  private static int difficulty;

  /**
   * Built flag per item, index category * 3 + tier; only the highest built tier of a category is
   * drawn.
   */
  private static byte[] buildings;

  /**
   * Hired flag per staff slot; slots 0 to 3 also halve the chance of the matching event 1 to 4.
   */
  private static byte[] staffHired;

  /**
   * Days left on each star contract; a signing sets 10, runDay decrements it, and values above 7
   * show the star overlay.
   */
  private static byte[] idolContracts;

  /**
   * Days left on each ad campaign, starting at 20; only one can be non-zero after a purchase.
   */
  private static byte[] adLevels;

  /**
   * Notice to show at the next play frame: 1 to 4 a campaign result, 5 the purchase status text,
   * 10 and above a customer comment.
   */
  private static byte pendingEvent;

  /**
   * Horizontal scroll of the background in pixels, kept in 0..backgroundImage width - 176.
   */
  private static int scrollX;

  /**
   * Title of message boxes, or a one-line prompt or error in the buy menus.
   */
  private static String statusText;

  /**
   * Frames left before a message or notice closes; duration / 100, or -1 to wait for a key. For
   * example 3000 ms gives 30 frames, about 3 s at frameDelay 100.
   */
  private static int messageTimer;

  /**
   * Lines that fit in a message box, set in state 0: with fontHeight 12 it is (208 - 32) / 13 =
   * 13.
   */
  private static int visibleRows;

  /**
   * State to return to when a message, notice or scrolling text closes.
   */
  private static int returnState;

  private static TextBox nameBox;

  private static Command okCommand;

  /**
   * -1 normally; only the state 9 exit path reads it.
   */
  private static byte selection;

  public Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  private static Command backCommand;

  static Player musicPlayer;

  /**
   * Panel-relative positions of nine customer spots; drawMainScreen uses the first eight for spot
   * sprites and animFrames picks among 0 to 7.
   */
  private static int[] spotXs = { 53, 87, 126, 85, 120, 158, 117, 154, 190 };

  private static int[] spotYs = { 90, 120, 150, 76, 106, 136, 62, 89, 112 };

  static int animFrame = 0;

  /**
   * Spot index for each animated customer, refilled with random spots every 150 ticks in run().
   */
  static int[] animFrames = { 
     0, 0, 0, 0, 
     0, 0, 0, 0, 
     0 };

  static int animCount = 0;

  public final int shadowWidth = (smallFont.charWidth('a') << 2);

  HttpConnection httpConnection;
  InputStream inputStream;
  OutputStream outputStream;

  /**
   * Loads "/res" + path, so "/bg.png" loads "/res/bg.png"; on any failure it prints the path and
   * returns null, which later draw calls will not accept.
   */
  public static Image loadImage(String path)
  {
    try {
      return Image.createImage(new StringBuffer().append("/res").append(path).toString());
    } catch (Exception localException) {
      System.out.println(new StringBuffer().append("img error: ").append(path).toString());
    }
    return null;
  }

  /**
   * Builds a fresh looping MIDI player without starting it; callers close the old player before
   * and call start after. If creation fails the field keeps its previous, possibly closed, player.
   */
  private void startMusic()
  {
    try {
      musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/music.mid"), "audio/midi");
      // A loop count of -1 makes the player repeat until stopped.
      musicPlayer.setLoopCount(-1);
      musicPlayer.realize();
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Sets the start state and layout, fills the translucent pixel buffer and shows the canvas; with
   * paused and SMIDlet.active both true, the following showNotify starts the worker thread.
   */
  public BusinessGame(SMIDlet app)
  {
    gameState = 0;
    lastState = -1;
    subState = 0;
    paused = true;
    SMIDlet.active = true;
    midlet = app;

    screenWidth = getWidth();
    screenHeight = getHeight();

    // Shift binds looser than minus, so this is (screenWidth - 176) / 2; a 240 by 320 screen gives
    // panelX 32 and panelY 56.
    panelX = screenWidth - PANEL_WIDTH >> 1;
    panelY = screenHeight - PANEL_HEIGHT >> 1;

    currentFont = defaultFont;
    fontHeight = currentFont.getHeight();

    repaintPending = false;
    transitionActive = false;
    gameStarted = false;
    backgroundImage = loadImage("/first.png");

    // Filled once here; drawPanelBox's translucent branch draws from it with drawRGB.
    screenBuffer = new int[5850];
    for (int i = 0; i < screenBuffer.length; i++) {
      screenBuffer[i] = EMPTY_PIXEL;
    }

    startMusic();
    // Making the canvas current leads to showNotify, which starts run().
    SMIDlet.display.setCurrent(this);
  }

  /**
   * Sets paused so run() returns at its next check, and raises SMIDlet.finished for the MIDlet.
   */
  private static void exitGame()
  {
    paused = true;
    SMIDlet.finished = true;
  }

  /**
   * Opens message box state 17 titled title and returns to returnTo when its timer ends or the
   * right soft key closes it; a null message (or the "" literal) goes straight to returnTo.
   */
  private static void showMessage(String title, String message, int duration, int returnTo)
  {
    if ((message == null) || (message == ""))
    {
      gameState = returnTo;
      return;
    }

    statusText = title;
    SMIDlet.wrapText(message);

    if (duration >= 0)
    {
      // Converted to frames of 100 ms; a duration of 1 gives 0, so the box closes on the next
      // frame.
      messageTimer = (duration / 100);
    }
    else {
      messageTimer = -1;
    }

    gameState = 17;
    menuScroll = 0;
    returnState = returnTo;
  }

  /**
   * Opens scrolling text state 16, wrapped at width 156; it scrolls until all lines pass or the
   * right soft key is pressed, then goes to returnTo.
   */
  private static void showDialog(String title, int returnTo)
  {
    SMIDlet.wrapText(title, 156);
    gameState = 16;
    menuScroll = 0;
    returnState = returnTo;
  }

  /**
   * Opens notice state 18 (drawn by drawRankScreen), wrapped at width 120; a null title (or the ""
   * literal) goes straight to returnTo, and duration -1 waits for a key.
   */
  private static void showTimedMenu(String title, int duration, int returnTo)
  {
    if ((title == null) || (title == ""))
    {
      gameState = returnTo;
      return;
    }

    SMIDlet.wrapText(title, 120);

    if (duration >= 0)
    {
      messageTimer = (duration / 100);
    }
    else {
      messageTimer = -1;
    }

    gameState = 18;
    returnState = returnTo;
  }

  /**
   * Sets timer and return state and enters state 19 without changing the text.
   */
  private static void showNumberMenu(int duration, int returnTo)
  {
    if (duration >= 0)
    {
      messageTimer = (duration / 100);
    }
    else {
      messageTimer = -1;
    }

    gameState = 19;
    returnState = returnTo;
  }

  /**
   * Shows contact text in a message box, returning to the pause menu during a game and to state 20
   * otherwise.
   */
  private static void showServiceInfo()
  {
    showMessage("客服信息", new StringBuffer().append("赌城大亨").append("\n").append("客服电话: (010)55500001\nEmail:\nsupport@publisher.example\n").toString(), -1, gameStarted ? 22 : 20);
  }

  /**
   * Concatenates the game description with control help and contact lines into one message box,
   * returning to the pause menu in a game and to the title otherwise.
   */
  private static void showGameInfo()
  {
    String str = "游戏主页面左软键：返回系统菜单；中间确定键，方向下键或数字8键呼出游戏选项菜单，方向键或数字2，4，6，8键移动光标，左软键：确定，右软键：返回\n ";

    str = new StringBuffer().append(str).append("客服信息:\n").append("客服电话:\n").append(" (010)55500002").append("\n").append("Email:\n").append("help@studio.example\n").toString();

    showMessage("游戏信息", new StringBuffer().append("经营着自己的发廊，需要不断扩张规模，购买新的设备，吸引客人们来到你这里消费。赚到足够的金钱数目以获得游戏胜利。游戏有3个不同的难度选择，开始挑战你的经商指数吧！").append("\n").append(str).toString(), -1, gameStarted ? 22 : 3);
  }

  /**
   * Intersects the requested rectangle with the reveal rectangle and sets it as the clip, or a
   * zero clip when they do not touch. For example reveal (0, 0, 44, 52) and request (30, 10, 20,
   * 20) give a clip of (30, 10, 14, 20).
   */
  private static void setPanelClip(Graphics paramGraphics, int x, int y, int width, int height)
  {
    // Edges that only touch count as overlap and produce a zero-width or zero-height clip.
    if ((x + width >= revealX) && (revealX + revealW >= x) && (y + height >= revealY) && (revealY + revealH >= y))
    {
      // Request starts left of the reveal: the width is cut to the part right of revealX and
      // capped at revealW.
      if (x < revealX)
      {
        width = x + width - revealX;
        if (width > revealW)
          width = revealW;
        x = revealX;
      }
      else if (revealW + revealX < width + x) {
        width = revealW + revealX - x;
      }
      // Same trimming vertically; height loses the part above revealY.
      if (y < revealY)
      {
        height -= (revealY - y);
        if (height > revealH)
          height = revealH;
        y = revealY;
      }
      else if (revealH + revealY < height + y) {
        height = revealH + revealY - y;
      }
      paramGraphics.setClip(x, y, width, height);
    } else {
      // No overlap: a zero clip hides everything drawn until the next clip change.
      paramGraphics.setClip(0, 0, 0, 0);
    }
  }

  /**
   * Draws count customer sprites at the spots stored in animFrames, using the panelY and scrollX
   * offsets drawMainScreen set before the call; each image holds two 21-pixel frames.
   */
  private static void drawAnimations(Graphics paramGraphics, int count)
  {
    System.out.println(new StringBuffer().append("animation").append(animTick).toString());

    for (int i = 0; i < count; i++)
    {
      // Even spot indices use signAltImage and odd ones signImage.
      animFrame = animFrames[i];
      if (animFrame % 2 == 0)
      {
        setPanelClip(paramGraphics, panelX - scrollX + spotXs[animFrame] + 11, panelY + spotYs[animFrame] + 17, 21, 29);

        // Bit 4 of animTick shifts the image by 21 pixels, so the frame flips every 16 ticks.
        paramGraphics.drawImage(signAltImage, panelX - scrollX + spotXs[animFrame] + 11 - ((animTick >> 4 & 0x1) * 21), panelY + spotYs[animFrame] + 17, 20);
      }
      else
      {
        setPanelClip(paramGraphics, panelX - scrollX + spotXs[animFrame] + 11, panelY + spotYs[animFrame] + 17, 21, 29);

        paramGraphics.drawImage(signImage, panelX - scrollX + spotXs[animFrame] + 11 - ((animTick >> 4 & 0x1) * 21), panelY + spotYs[animFrame] + 17, 20);
      }

    }

    // Leaves the clip at the whole panel (within the reveal) for the callers that follow.
    setPanelClip(paramGraphics, panelX, panelY, 176, 208);
  }

  /**
   * Fills a 12 by 14 checkerboard of 16-pixel squares starting one square up and left of (x, y),
   * covering 192 by 224 pixels and so the whole 176 by 208 panel.
   */
  private static void drawTiles(Graphics paramGraphics, int x, int y)
  {
    // The colour depends on whether column j and row m have the same parity.
    for (int j = 0; j < 12; j++) {
      for (int m = 0; m < 14; m++) {
        if (j % 2 == 0) {
          if (m % 2 == 0)
          {
            paramGraphics.setColor(13421772);
            paramGraphics.fillRect(x + (j - 1) * 16, y + (m - 1) * 16, 16, 16);
          }
          else {
            paramGraphics.setColor(10066380);
            paramGraphics.fillRect(x + (j - 1) * 16, y + (m - 1) * 16, 16, 16);
          }

        }
        else if (m % 2 == 0)
        {
          paramGraphics.setColor(10066380);
          paramGraphics.fillRect(x + 16 * (j - 1), y + (m - 1) * 16, 16, 16);
        }
        else
        {
          paramGraphics.setColor(13421772);
          paramGraphics.fillRect(x + 16 * (j - 1), y + (m - 1) * 16, 16, 16);
        }
      }
    }
  }

  /**
   * Draws the play scene in layers: background, customer spots, animated customers, the highest
   * built tier of each equipment category, hired staff, a freshly signed star, then the status
   * bar. Every piece is a clipped window into resImage or iconImage, so each offset pair picks one
   * sprite cell.
   */
  private static void drawMainScreen(Graphics paramGraphics)
  {
    // drawMainGame calls this only with subState 0.
    if ((subState == 0) || (subState == 26) || (subState == 37))
    {
      // The sprites are placed by moving panelX, panelY and scrollX from these values, which
      // are put back before the status bar is drawn.
      int baseX = panelX;
      int baseY = panelY;
      int baseScroll = scrollX;
      // The background is drawn at y 0, not panelY, and shifted left by scrollX.
      paramGraphics.drawImage(backgroundImage, panelX - scrollX, 0, 20);

      if (customers >= 0)
      {
        setPanelClip(paramGraphics, panelX, panelY, 176, 208);

        // Spot sprites and customers are drawn 10 pixels lower and 10 pixels further left than the
        // layers after them.
        panelY = baseY + 10;
        scrollX = baseScroll + 10;
        for (tickCounter = 0; tickCounter < 8; tickCounter++) {
          paramGraphics.drawImage(spotImage, panelX - scrollX + spotXs[tickCounter], panelY + spotYs[tickCounter], 20);
        }

      }

      // Capped at 900, so at most nine sprites: 350 customers gives three.
      animCount = customers;
      if (animCount >= 900) {
        animCount = 900;
      }
      drawAnimations(paramGraphics, animCount / 100);

      scrollX = baseScroll;
      panelY = baseY;
      // Items 3 to 5: the else-if chain draws only the highest built tier, each tier 35 pixels
      // further up in resImage.
      if (buildings[5] > 0)
      {
        setPanelClip(paramGraphics, panelX - scrollX + 92, panelY + 10, 48, 35);

        paramGraphics.drawImage(resImage, panelX - scrollX + 92 - 101, panelY + 10 - 144 - 70, 20);
      }
      else if (buildings[4] > 0)
      {
        setPanelClip(paramGraphics, panelX - scrollX + 92, panelY + 10, 48, 35);

        paramGraphics.drawImage(resImage, panelX - scrollX + 92 - 101, panelY + 10 - 144 - 35, 20);
      }
      else if (buildings[3] > 0)
      {
        setPanelClip(paramGraphics, panelX - scrollX + 92, panelY + 10, 48, 35);

        paramGraphics.drawImage(resImage, panelX - scrollX + 92 - 101, panelY + 10 - 144, 20);
      }

      // Staff slot 3 is drawn as a still sprite at the left edge.
      if (staffHired[3] > 0)
      {
        setPanelClip(paramGraphics, panelX - scrollX + 2, panelY + 75, 12, 22);

        paramGraphics.drawImage(resImage, panelX - scrollX + 2 - 175, panelY + 75 - 172, 20);
      }

      // Items 6 to 8 use 101 by 88 cells stacked 88 pixels apart in resImage.
      if (buildings[8] > 0)
      {
        setPanelClip(paramGraphics, panelX - scrollX, panelY, 101, 88);
        paramGraphics.drawImage(resImage, panelX - scrollX, panelY - 176, 20);
      }
      else if (buildings[7] > 0)
      {
        setPanelClip(paramGraphics, panelX - scrollX, panelY, 101, 88);
        paramGraphics.drawImage(resImage, panelX - scrollX, panelY - 88, 20);
      }
      else if (buildings[6] > 0)
      {
        setPanelClip(paramGraphics, panelX - scrollX, panelY, 101, 88);
        paramGraphics.drawImage(resImage, panelX - scrollX, panelY, 20);
      }

      if (staffHired[2] > 0)
      {
        // Staff slot 2 walks left 1 pixel and down half a pixel per tick over a 140-tick cycle;
        // animTick 300 gives 20, so 100 pixels right of the panel edge and 10 down, with the frame
        // flipping every 4 ticks.
        tickCounter = animTick % 140;
        setPanelClip(paramGraphics, panelX - scrollX + 120 - tickCounter, panelY + 41 + (tickCounter >> 1), 10, 22);

        paramGraphics.drawImage(resImage, panelX - scrollX + 120 - 187 - tickCounter - ((animTick >> 2 & 0x1) * 10), panelY + 41 - 172 + (tickCounter >> 1), 20);
      }

      // Items 0 to 2; each tier has its own clip height and cell position.
      if (buildings[2] > 0)
      {
        setPanelClip(paramGraphics, panelX - scrollX + 125, panelY + 26, 52, 62);

        paramGraphics.drawImage(resImage, panelX - scrollX + 125 - 168, panelY + 26, 20);
      }
      else if (buildings[1] > 0)
      {
        setPanelClip(paramGraphics, panelX - scrollX + 125, panelY + 30, 52, 52);

        paramGraphics.drawImage(resImage, panelX - scrollX - 168 + 125, panelY + 30 - 62, 20);
      }
      else if (buildings[0] > 0)
      {
        setPanelClip(paramGraphics, panelX - scrollX + 125, panelY + 40, 52, 48);

        paramGraphics.drawImage(resImage, panelX - scrollX + 125 - 168, panelY + 40 - 114, 20);
      }

      // With no item 9 to 11 built, a walker crosses diagonally on a 110-tick cycle instead.
      if ((buildings[11] <= 0) && (buildings[10] <= 0) && (buildings[9] <= 0))
      {
        tickCounter = animTick % 110;

        setPanelClip(paramGraphics, panelX - scrollX - 15 + (tickCounter + 15), panelY + 110 + (tickCounter - 10), 9, 22);

        paramGraphics.drawImage(resImage, panelX - scrollX - 15 + (tickCounter + 15) - 151 - ((animTick >> 2 & 0x1) * 9), panelY + 110 - 194 + tickCounter - 10, 20);
      }

      // Items 9 to 11 and their walker are drawn 15 pixels further left; panelX is restored below.
      panelX = baseX - 15;

      if (buildings[11] > 0) {
        // Three copies of the built station are drawn, each 42 pixels right and 26 pixels down
        // from the last.
        for (tickCounter = 1; tickCounter < 4; tickCounter++)
        {
          setPanelClip(paramGraphics, panelX - scrollX + 42 * tickCounter - 60, panelY + 96 + 26 * tickCounter, 66, 48);

          paramGraphics.drawImage(resImage, panelX - scrollX - 101 - 60 + 42 * tickCounter, panelY + 96 - 96 + 26 * tickCounter, 20);
        }

      }
      else if (buildings[10] > 0) {
        for (tickCounter = 1; tickCounter < 4; tickCounter++)
        {
          setPanelClip(paramGraphics, panelX - scrollX + 42 * tickCounter - 60, panelY + 96 + 26 * tickCounter, 66, 48);

          paramGraphics.drawImage(resImage, panelX - scrollX - 101 - 60 + 42 * tickCounter, panelY + 96 - 48 + 26 * tickCounter, 20);
        }

      }
      else if (buildings[9] > 0) {
        for (tickCounter = 1; tickCounter < 4; tickCounter++)
        {
          setPanelClip(paramGraphics, panelX - scrollX + 42 * tickCounter - 60, panelY + 96 + 26 * tickCounter, 66, 48);

          paramGraphics.drawImage(resImage, panelX - scrollX + 42 * tickCounter - 60 - 101, panelY + 96 + 26 * tickCounter, 20);
        }

      }

      panelX = baseX;
      // Staff slot 0 follows a path that depends on whether any item 9 to 11 is built, with panelY
      // moved 10 lower for the sprite.
      if (staffHired[0] > 0)
      {
        panelY = baseY + 10;

        if ((buildings[11] <= 0) && (buildings[10] <= 0) && (buildings[9] <= 0))
        {
          tickCounter = animTick % 185;
          panelX = baseX - 20;
          // Over a 185-tick cycle the first 75 ticks walk diagonally, the rest walk along the row
          // at +174.
          if (tickCounter > 74)
          {
            setPanelClip(paramGraphics, panelX - scrollX - 15 + (tickCounter + 15), panelY + 174, 12, 22);

            paramGraphics.drawImage(resImage, panelX - scrollX - 15 - 151 + tickCounter + 15 - ((animTick >> 2 & 0x1) * 12), panelY + 174 - 172, 20);
          }
          else
          {
            setPanelClip(paramGraphics, panelX - scrollX - 15 + (tickCounter + 15), panelY + 110 + (tickCounter - 10), 12, 22);

            paramGraphics.drawImage(resImage, panelX - scrollX - 15 + (tickCounter + 15) - 151 - ((animTick >> 2 & 0x1) * 12), panelY + 110 - 172 + tickCounter - 10, 20);
          }

          panelX = baseX;
        }
        else
        {
          tickCounter = animTick % 64;

          // Back and forth over a 64-tick cycle: ticks 0 to 31 walk left from 165, ticks 32 to 63
          // walk right; tick 40 gives x offset 141.
          if (tickCounter >= 32)
          {
            setPanelClip(paramGraphics, panelX - scrollX + 165 - 32 + tickCounter - 32, panelY + 174, 12, 22);

            paramGraphics.drawImage(resImage, panelX - scrollX + 165 - 151 - 32 + tickCounter - 32 - ((animTick >> 2 & 0x1) * 12), panelY + 174 - 172, 20);
          }
          else
          {
            setPanelClip(paramGraphics, panelX - scrollX + 165 - tickCounter, panelY + 174, 12, 22);

            paramGraphics.drawImage(resImage, panelX - scrollX - tickCounter + 165 - 151 - ((animTick >> 2 & 0x1) * 12), panelY + 174 - 172, 20);
          }

        }

        panelY = baseY;
      }

      // Staff slot 1 is a still sprite at the right.
      if (staffHired[1] > 0)
      {
        setPanelClip(paramGraphics, panelX - scrollX + 165, panelY + 80, 9, 22);

        paramGraphics.drawImage(resImage, panelX - scrollX + 165 - 207, panelY + 80 - 172, 20);
      }

      // only the first star with a fresh contract is shown
      for (loopIndex = 0; loopIndex < idolContracts.length; loopIndex++)
      {
        if (idolContracts[loopIndex] <= 7) {
          continue;
        }

        setPanelClip(paramGraphics, panelX, panelY, 176, 208);

        // Maps the star index to its 128-pixel column in girlImage; the result equals loopIndex
        // for indices 0 to 4.
        switch (loopIndex)
        {
        case 1:
          tempValue = 1;
          break;
        case 2:
          tempValue = 2;
          break;
        case 3:
          tempValue = 3;
          break;
        case 4:
          tempValue = 4;
          break;
        default:
          tempValue = 0;
        }

        // The clip x is (panelX + 48) / 2, which is 24 when panelX is 0.
        paramGraphics.setClip((panelX + 176 - 128) / 2, panelY + 20, 128, 128);
        paramGraphics.drawImage(girlImage, (panelX + 176 - 128) / 2 - tempValue * 128, panelY + 20, 20);

        paramGraphics.setClip(panelX, panelY, 176, 208);

        // The slogan is boxed at the panel bottom with its lines centred in the 45-pixel box; two
        // lines at fontHeight 12 start (45 - 26) / 2 = 9 pixels down.
        if (messageList != null)
        {
          textY = (panelY + 208 - 2 - 60);
          drawPanelBox(paramGraphics, panelX + 2, textY, false);
          textY += (45 - messageList.size() * (fontHeight + 1) >> 1);

          for (textIndex = 0; textIndex < messageList.size(); textIndex++)
          {
            paramGraphics.drawString(messageList.elementAt(textIndex).toString(), panelX + 4, textY, 20);

            textY += fontHeight + 1;
          }
        }

        break;
      }

      // Three status icons at the top of the panel, cut from iconImage at x 520, 500 and 510.
      setPanelClip(paramGraphics, panelX + 7, panelY + 1, 15, 10);
      paramGraphics.drawImage(iconImage, panelX + 7 - 520, panelY + 1, 20);
      setPanelClip(paramGraphics, panelX + 65, panelY + 1, 10, 10);
      paramGraphics.drawImage(iconImage, panelX + 65 - 500, panelY + 1, 20);
      setPanelClip(paramGraphics, panelX + 115, panelY + 1, 10, 10);
      paramGraphics.drawImage(iconImage, panelX + 115 - 510, panelY + 1, 20);
      // The shown customer count adds the first running ad's bonus with the same formula as runDay
      // and is clamped to 0..maxCustomers().
      tempValue = customers;

      for (loopIndex = 0; loopIndex < adLevels.length; loopIndex++)
      {
        if (adLevels[loopIndex] <= 0) {
          continue;
        }
        // Triangle weight that peaks at level 10: level 20 gives 0, 15 gives 5, 10 gives 10. With
        // step 400 at level 12 the bonus is 400 * 8 / 10 = 320.
        int i = 10 - Math.abs(10 - adLevels[loopIndex]);
        int j = adBonusSteps[loopIndex] * i / 10;

        tempValue += j;
        break;
      }

      if (tempValue < 0)
        tempValue = 0;
      else if (tempValue > maxCustomers())
        tempValue = maxCustomers();

      // Customers are shown divided by 10 and fans by 100, money in full, and the day count
      // right-aligned at the panel's bottom right.
      drawNumber(paramGraphics, tempValue / 10, panelX + 22, panelY + 2, true);
      drawNumber(paramGraphics, fans / 100, panelX + 77, panelY + 2, true);

      drawNumber(paramGraphics, money, panelX + 127, panelY + 2, true);

      drawNumber(paramGraphics, dayCount, panelX + 176, panelY + 208 - 10, false);

      setPanelClip(paramGraphics, panelX + 5, 193, 15, 15);
      paramGraphics.drawImage(yesNoImage, panelX + 5 - 15, 193, 20);
      setPanelClip(paramGraphics, 80, 193, 15, 15);
      paramGraphics.drawImage(yesNoImage, 20, 193, 20);

      setPanelClip(paramGraphics, 0, 0, screenWidth, screenHeight);
    }
    paramGraphics.setClip(0, 0, 176, 208);
  }

  /**
   * Runs one business day. Fans drop by 34 per day, and each star still under contract adds its
   * idolFanBonus and uses up one day of that contract. Customers then move by 10 depending on
   * the fans band, and money grows by a share of customers that depends on difficulty. Returns -1
   * only when the day ends with no customers, which the caller treats as bankruptcy.
   */
  private static int runDay()
  {
    // Yesterday's fans, kept to detect band crossings below.
    int i = fans;
    int j = 0;

    j = fans - 34;

    // Each star with days left adds its daily bonus and loses one day, so a 10-day contract pays
    // 10 times.
    for (loopIndex = 0; loopIndex < idolContracts.length; loopIndex++)
    {
      if (idolContracts[loopIndex] > 0)
      {
        j += idolFanBonus[loopIndex];

        idolContracts[loopIndex] = (byte)(idolContracts[loopIndex] - 1);
      }
    }

    // Fans are clamped to 0..9999.
    if (j < 0)
    {
      fans = 0;
    } else {
      if (j > 9999)
      {
        j = 9999;
      }

      fans = j;
    }

    // Bands: below 5000 customers fall by 10 and otherwise rise by 10; crossing into a band sets a
    // comment. With no star, fans go 6000, 5966, and so on; day 29 ends at 5014 and day 30 at
    // 4980, setting pendingEvent 11.
    if (fans < 4000)
    {
      customers -= 10;

      if (i >= 4000)
        pendingEvent = 10;
    }
    else if (fans < 5000)
    {
      customers -= 10;

      if (i >= 5000)
        pendingEvent = 11;
    }
    else if (fans >= 9100)
    {
      customers += 10;

      if (i < 9100)
        pendingEvent = 14;
    }
    else if (fans >= 7100)
    {
      customers += 10;

      if (i < 7100)
        pendingEvent = 13;
    }
    else
    {
      customers += 10;
    }

    // Customers are capped at maxCustomers(). Reaching the cap sets overflowFlag to 1 only if it
    // was 0, so the "full" notice is shown once; run() then moves the flag to 2.
    if (customers < 0)
    {
      customers = 0;
    } else if (customers >= maxCustomers())
    {
      customers = maxCustomers();

      if (overflowFlag == 0)
        overflowFlag = 1;
    }
    // j is today's customers plus the first running ad's bonus; that ad alone loses one day.
    j = customers;
    for (loopIndex = 0; loopIndex < adLevels.length; loopIndex++)
    {
      if (adLevels[loopIndex] <= 0) {
        continue;
      }
      i = 10 - Math.abs(10 - adLevels[loopIndex]);
      j += adBonusSteps[loopIndex] * i / 10;
      adLevels[loopIndex] = (byte)(adLevels[loopIndex] - 1);
      break;
    }

    // The cap check is repeated because the ad bonus can push j past maxCustomers(). Any day below
    // the cap sets overflowFlag back to 0 so the notice can be shown again later.
    if (j < 0)
    {
      j = 0;
    } else if (j >= maxCustomers())
    {
      j = maxCustomers();

      if (overflowFlag == 0)
        overflowFlag = 1;
    }
    else {
      overflowFlag = 0;
    }
    if (j == 0)
      return -1;
    // Earned money is a share of j: with j 450 it is 45 on difficulty 0, 36 on 1 and 27 on 2.
    if (difficulty == 0)
    {
      money += j / 10;
    }
    else if (difficulty == 1)
    {
      money += j * 8 / 100;
    }
    else if (difficulty == 2)
    {
      money += j * 6 / 100;
    }
    return 0;
  }

  /**
   * Draws random events until one is accepted; eventIndex and eventMoneyDelta or staffIndex then
   * describe it. Events 14 and up are accepted unconditionally, so the loop always ends.
   */
  private static void pickRandomEvent()
  {
    boolean bool = false;

    while (!bool)
    {
      // 1-based index in 1..25.
      eventIndex = randomInt(eventTexts.length) + 1;
      tempValue = 1;

      // a hired staff member halves the chance of the matching incident
      if (eventIndex - 1 < 4)
      {
        if (staffHired[(eventIndex - 1)] > 0) {
          tempValue = randomInt(2);
        }
      }

      // A rejected draw (tempValue 0) starts over with a new event.
      if (tempValue != 1)
        continue;
      int i;
      // Events 1 to 10 apply their percentage to current money at once.
      if (eventIndex - 1 < eventPercentages.length)
      {
        eventMoneyDelta = money * eventPercentages[(eventIndex - 1)] / 100;

        money += eventMoneyDelta;

        bool = true;
      }
      else
      {
        int j;
        // Events 11 and 12 remove one hired staff member picked uniformly among those hired; with
        // nobody hired the draw is rejected.
        if (eventIndex - 1 < eventPercentages.length + 2)
        {
          j = 0;
          for (loopIndex = 0; loopIndex < staffHired.length; loopIndex++) {
            if (staffHired[loopIndex] > 0)
              j++;
          }
          if (j > 0)
          {
            // tempValue is the rank among hired slots; the loop below clears the slot of that
            // rank.
            tempValue = randomInt(j);

            i = 0;
            for (loopIndex = 0; loopIndex < staffHired.length; loopIndex++) {
              if (staffHired[loopIndex] <= 0)
                continue;
              if (i == tempValue)
              {
                staffHired[loopIndex] = 0;

                staffIndex = loopIndex;
                break;
              }

              i++;
            }
            bool = true;
          }
        }
        else if (eventIndex - 1 == eventPercentages.length + 2)
        {
          // Event 13 is accepted only while fewer than four staff are hired.
          j = 0;

          for (loopIndex = 0; loopIndex < staffHired.length; loopIndex++)
          {
            if (staffHired[loopIndex] > 0)
              j++;
          }
          if (j < 4)
          {
            bool = true;
          }
        }
        else {
          // Events 14 to 25 only show their text.
          bool = true;
        }
      }
    }
  }

  /**
   * Worker loop, one frame per pass: a business tick in play, the gameState step, a synchronous
   * repaint, sleep to frameDelay, then play time and customer spots. It returns when paused is
   * set.
   */
  public void run()
  {
    while (true)
    {
      // SMIDlet.active tells showNotify that this loop has ended and a new thread may start.
      if (paused)
      {
        SMIDlet.active = true;
        return;
      }

      frameStartTime = System.currentTimeMillis();

      // one business tick per accumulated second of play
      if ((gameState == 40) && (subState == 0) && (revealSteps == 0) && (playTime > 1000))
      {
        playTime -= 1000;
        // Checked in order: the win, then the pending full notice, which uses up the tick without
        // a day, then the day itself.
        if (money >= goalAmounts[difficulty])
        {
          backgroundImage = null;
          girlImage = null;
          System.gc();
          backgroundImage = loadImage("/yh.png");
          // The score is computed before the win notice, then state 45 shows the win animation.
          saveScore = calcScore();
          animTick = 0;
          showTimedMenu(new StringBuffer().append("恭喜您,您的资金已经超过").append(goalAmounts[difficulty]).append("G!").toString(), -1, 45);
          repaint();
        }
        else if (overflowFlag == 1)
        {
          // overflowFlag 2 stops this notice from repeating until runDay resets the flag below
          // capacity.
          showTimedMenu("发廊人数已经达到最高，请增加新的设备。", -1, 40);
          overflowFlag = 2;
        }
        else if (runDay() == -1)
        {
          // Bankruptcy: the game images are dropped, title images reloaded, and the notice returns
          // to the title.
          backgroundImage = null;
          girlImage = null;
          gameStarted = false;
          System.gc();
          backgroundImage = loadImage("/title.png");
          titleImage = loadImage("/back.png");
          ballImage = loadImage("/ball.png");
          saveScore = 0;
          menuCursor = 0;
          showTimedMenu("很遗憾,由于没有人光顾你的发廊,您破产了!", -1, 3);
          repaint();
        }
        else
        {
          dayCount++;
          // Every 30th day runs an event; subState 1 makes updateState rewrap a fresh star slogan
          // when play resumes.
          if (dayCount % 30 == 0)
          {
            pickRandomEvent();
            subState = 1;
            String str = eventTexts[eventIndex - 1];
            // Money events append the absolute amount and "G"; departure events put the staff name
            // first.
            if (eventIndex - 1 < eventPercentages.length)
            {
              str = new StringBuffer().append(str).append(Math.abs(eventMoneyDelta)).append("G").toString();
            }
            else if (eventIndex - 1 < eventPercentages.length + 2)
            {
              str = new StringBuffer().append(itemNames[staffIds[staffIndex]]).append(str).toString();
            }
            showTimedMenu(str, -1, 40);
          }
        }
      }

      switch (gameState)
      {
      // The first pass only records the state so a frame is painted; the second pass sets up
      // arrays, settings, menus and commands.
      case 0:
        if (lastState != 0)
        {
          lastState = 0;
          frameDelay = 1;
          break;
        }
        // The game arrays are allocated once here; resetGame and loadGame write into them and need
        // them to exist.
        buildings = new byte[12];
        idolContracts = new byte[5];
        staffHired = new byte[4];
        adLevels = new byte[4];
        saveScore = 0;
        // visibleRows depends on the font: 13 at fontHeight 12.
        visibleRows = (208 - (fontHeight + 20)) / (fontHeight + 1);
        pendingKey = 0;
        selection = -1;
        playerName = "";
        // Overwrites saveScore, playerName and playerPhone when a settings record exists;
        // otherwise the defaults above stay.
        loadPara();
        // The reveal area must cover the whole panel, or setPanelClip would hide drawing outside
        // it.
        revealX = panelX;
        revealY = panelY;
        revealW = PANEL_WIDTH;
        revealH = PANEL_HEIGHT;
        menuCursor = 0;
        menuCount = mainMenuItems.length;
        // The random source is created here, before any randomInt call.
        random = new Random();
        okCommand = new Command("确定", Command.OK, 1);
        backCommand = new Command("返回", Command.BACK, 1);
        backgroundImage = null;
        backgroundImage = loadImage("/logo.png");
        gameState = 1;
        pendingCommand = 0;
        // Holds 2500 ms before state 1 moves on to the splash.
        frameDelay = 2500;
        break;
      // State 1 passes straight to splash state 100.
      case 1:
        frameDelay = 1;
        gameState = 100;
        lastState = 1;
        break;
      case 3:
        // lastState 2 is set only by the splash, so music starts here on the first title frame.
        if ((lastState == 2) && musicOn)
        {
          try
          {
            musicPlayer.close();
            startMusic();
            musicPlayer.start();
          }
          catch (Exception localException) {
            localException.printStackTrace();
          }
        }
        tickCounter++;
        // This keeps the counter well inside int range; drawTitleMenu only reads bit 2.
        if (tickCounter > 4194303) {
          tickCounter = 0;
        }
        lastState = 3;
        frameDelay = 2;
        break;
      // Scrolls text one pixel per 100 ms frame and three more on a down press, ending once
      // menuScroll - 178 reaches the text height; 20 lines at fontHeight 12 take 438 frames.
      case 4:
      case 16:
        lastState = gameState;
        if ((keyEvent == 2) || (keyRepeatDir == 2))
        {
          // A press or held down key speeds the scroll.
          menuScroll += 3;
          keyEvent = 0;
        }
        frameDelay = 100;
        menuScroll++;
        // Keep scrolling unless all lines have passed or, in state 16, the right soft key was
        // pressed.
        if ((menuScroll - 208 + 30 < messageList.size() * (fontHeight + 1)) && ((gameState != 16) || (pendingKey != KEY_RIGHT_SOFT))) {
          break;
        }
        // State 16 returns to returnState; state 4 shows the end image, saves settings and enters
        // state 5.
        if (gameState == 16)
        {
          gameState = returnState;
          transitionActive = false;
        }
        else
        {
          backgroundImage = null;
          backgroundImage = loadImage("/end1.png");
          savePara();
          gameState = 5;
        }
        frameDelay = 1;
        menuScroll = 0;
        pendingKey = 0;
        break;
      // Message box, notice and state 9: entry arms transitionActive, the timer counts down for
      // states 17 and up, and states 9 and 17 scroll with up and down.
      case 9:
      case 17:
      case 18:
      case 19:
        frameDelay = 100;
        // Entering one of these states arms transitionActive so it stays until the timer ends or a
        // key clears it.
        if ((lastState != gameState) && (gameState != 8)) {
          transitionActive = true;
        }
        lastState = gameState;
        // A timer of -1 never reaches 0, so such a box waits for a key.
        if ((messageTimer > 0) && (gameState >= 17)) {
          messageTimer--;
        }
        // Only states 9 and 17 scroll; notices in 18 and 19 do not.
        if (gameState <= 17)
        {
          tempValue = 0;
          if (keyEvent != 0)
          {
            tempValue = keyEvent;
            keyEvent = 0;
            keyToggle = 0;
          }
          else if (keyRepeatDir != 0)
          {
            keyToggle = keyToggle + 1 & 1;
            if (keyToggle == 0) {
              tempValue = keyRepeatDir;
            }
          }
          // Up moves back one line; down moves on one line while a page's worth of lines (10 for
          // state 9) is still below.
          if (tempValue < 0)
          {
            if (menuScroll > 0) {
              menuScroll--;
            }
          }
          else if ((tempValue > 0) && (menuScroll + (gameState == 8 ? visibleRows - 1 : visibleRows) < (gameState == 9 ? 10 : messageList.size()))) {
            menuScroll++;
          }
        }
        // Leaves when the timer hits 0 in states 17 and up, or as soon as keyPressed clears
        // transitionActive.
        if (((gameState >= 17) && (messageTimer == 0)) || (!transitionActive))
        {
          // State 9 goes to 24 while selection is negative, otherwise resets selection and returns
          // to the title.
          if (gameState == 9)
          {
            if (selection < 0)
            {
              gameState = 24;
            }
            else
            {
              selection = -1;
              gameState = 3;
            }
          }
          else {
            gameState = returnState;
          }
          transitionActive = false;
          frameDelay = 1;
          pendingKey = 0;
        }
        break;
      // During name and phone entry the TextBox is on screen, so these states only idle.
      case 11:
      case 14:
        frameDelay = 120;
        lastState = gameState;
        break;
      // Builds the intro text with the goal for the chosen difficulty and the player name, then
      // state 13 follows.
      case 12:
        tempValue = 0;
        showDialog(new StringBuffer().append("  经营自己的发廊，需要不断扩张规模，购买新的设备，吸引客人们来到你这里消费。赚到足够的金钱数目以获得游戏胜利。开始挑战你的经商指数吧！\n投资方要求您盈利").append(goalAmounts[difficulty]).append("G。加油吧，尊敬的").append(playerName).append("老板！让所有人见证一下你的才能吧").toString(), 13);
        break;
      // A new game resets counters before the shared start in 41; loading a save skips this and
      // goes to 41 directly.
      case 13:
        resetGame();
        gameState = 41;
        break;
      // Menu states only take keys; handleNavKey moves the cursor or acts.
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
        frameDelay = 120;
        lastState = gameState;
        handleNavKey();
        break;
      case 40:
        frameDelay = 130;
        lastState = 40;
        updateState();
        break;
      // startNewGame loads play images and resets per-session values for both new and loaded
      // games.
      case 41:
        startNewGame();
        frameDelay = 1;
        subState = 0;
        gameState = 40;
        break;
      // The first frame arms transitionActive; until a key clears it animTick advances, then the
      // title returns.
      case 45:
        frameDelay = 100;
        if (lastState != 45)
        {
          transitionActive = true;
          lastState = 45;
          break;
        }
        // A key has dismissed the win screen: play images are freed and the title reloaded.
        if (!transitionActive)
        {
          backgroundImage = null;
          gameStarted = false;
          System.gc();
          backgroundImage = loadImage("/title.png");
          titleImage = loadImage("/back.png");
          ballImage = loadImage("/ball.png");
          menuCursor = 0;
          gameState = 3;
          break;
        }
        // Wraps to 0 above 1073741823 to stay inside int range.
        animTick++;
        if (animTick > 1073741823) {
          animTick = 0;
        }
        break;
      // Entered after the phone number is accepted; the reply text is shown in a message box that
      // returns to the pause menu.
      case 61:
        {
          String str = null;
          try
          {
            // fetchRemoteText catches its own failures and returns a busy text instead.
            str = fetchRemoteText("http://203.0.113.45/common/connect.jsp?gameid=YOUR_GAME_ID");
          }
          catch (IOException localIOException) {
          }
          // a missing reply returns straight to the pause menu
          showMessage("更多精彩", str, -1, 22);
          break;
        }
      // The first frame loads play images with progress repaints and holds 1500 ms; the second
      // loads the title images and enters the title.
      case 100:
        if (lastState != 100)
        {
          loadGameImages();
          System.gc();
          repaintNow((byte)100);
          repaint();
          lastState = 100;
          frameDelay = 1500;
          break;
        }
        backgroundImage = null;
        backgroundImage = loadImage("/title.png");
        titleImage = loadImage("/back.png");
        ballImage = loadImage("/ball.png");
        // lastState 2 tells state 3 to start the music.
        lastState = 2;
        gameState = 3;
        musicOn = true;
        frameDelay = 1;
        break;
      default:
        break;
      }

      // the name entry screen owns the display, so no repaint there
      if (gameState != 11)
      {
        // paint clears repaintPending when done, including when paused, so the wait below always
        // ends after serviceRepaints.
        repaintPending = true;
        repaint();
        serviceRepaints();
        while (repaintPending);
      }

      // Sleeps only for what is left: with frameDelay 130 and 40 ms of work it sleeps 90 ms.
      frameElapsed = System.currentTimeMillis() - frameStartTime;
      if (frameElapsed < frameDelay)
      {
        try
        {
          Thread.sleep(frameDelay - frameElapsed);
        }
        catch (Exception localException) {
          localException.printStackTrace();
        }
      }

      // Play time grows by frameDelay rather than measured time, so at 130 ms per frame eight
      // frames (1040 ms) make one day.
      if ((gameState == 40) && (subState == 0) && (revealSteps == 0))
      {
        playTime += frameDelay;
        // Once per 150 ticks, at remainder 100, each visible customer gets a new random spot 0 to
        // 7.
        if (animTick % 150 == 100)
        {
          animCount = customers;
          if (animCount >= 900) {
            animCount = 900;
          }
          for (loopIndex = 0; loopIndex < animCount / 100; loopIndex++)
          {
            animFrame = randomInt(8);
            animFrames[loopIndex] = animFrame;
          }
        }
      }
    }
  }

  /**
   * Key handler for menu states 20 to 24 and state 3. The right soft key goes back; any other
   * key except the soft, back and fire codes moves the cursor with wrap-around; those four codes
   * confirm.
   */
  private void handleNavKey()
  {
    // Right soft: state 20 goes to the title, 21 back to the title menu, 22 resumes play.
    if (pendingKey == KEY_RIGHT_SOFT)
    {
      // Other states ignore the right soft key.
      switch (gameState)
      {
      case 20:
        gameState = 3;
        repaint();
        break;
      case 21:
        gameState = 3;
        menuCursor = 0;
        menuCount = mainMenuItems.length;
        break;
      case 22:
        gameState = 40;
        break;
      }
    }
    else if ((pendingKey != KEY_LEFT_SOFT) && (pendingKey != KEY_BACK) && (pendingKey != KEY_FIRE))
    {
      // A new press moves once; a held key moves on every second frame as keyToggle alternates 1,
      // 0.
      tempValue = 0;
      if (keyEvent != 0)
      {
        tempValue = keyEvent;
        keyEvent = 0;
        keyToggle = 0;
      }
      else if (keyRepeatDir != 0)
      {
        keyToggle = keyToggle + 1 & 1;
        if (keyToggle == 0) {
          tempValue = keyRepeatDir;
        }
      }
      // Negative codes (up, left) move up, positive ones move down, with wrap-around.
      if (tempValue < 0)
      {
        menuCursor--;
        if (menuCursor < 0) {
          menuCursor = menuCount - 1;
        }
      }
      else if (tempValue > 0)
      {
        menuCursor++;
        if (menuCursor >= menuCount) {
          menuCursor = 0;
        }
      }
    }
    else
    {
      // Confirm acts on menuCursor in the title (3), difficulty (21) and pause (22) menus.
      switch (gameState)
      {
      case 3:
        switch (menuCursor)
        {
        // Start game opens the three-row difficulty menu.
        case 0:
          gameState = 21;
          menuCount = 3;
          menuCursor = 0;
          break;
        case 1:
          // A loaded save frees the title images and enters play via 41; without one a 3-second
          // notice returns here.
          if (loadGame())
          {
            backgroundImage = null;
            titleImage = null;
            ballImage = null;
            System.gc();
            gameState = 41;
          }
          else {
            showTimedMenu("没有进度", 3000, gameState);
          }
          menuCursor = 0;
          break;
        case 2:
          showGameInfo();
          repaint();
          break;
        case 3:
          // Turning sound on recreates the player each time, since the old one is closed first.
          musicOn = !musicOn;
          if (musicOn)
          {
            try
            {
              musicPlayer.close();
              startMusic();
              musicPlayer.start();
            }
            catch (Exception localException1) {
              localException1.printStackTrace();
            }
          }
          else
          {
            try
            {
              musicPlayer.stop();
            }
            catch (Exception localException2) {
              localException2.printStackTrace();
            }
          }
          savePara();
          break;
        case 4:
          try
          {
            // exitGame only sets flags; the MIDlet ends the game.
            exitGame();
            break;
          }
          catch (Exception localException3) {
            localException3.printStackTrace();
            break;
          }
        default:
          break;
        }
        tempValue = 0;
        break;
      case 21:
        // The chosen row becomes difficulty, and a TextBox for at most 3 characters, filled with
        // the last name, takes over the display; commandAction continues the flow.
        gameState = 11;
        difficulty = menuCursor;
        nameBox = new TextBox("请输入您的名字：", playerName, 3, TextField.ANY);
        nameBox.addCommand(okCommand);
        nameBox.addCommand(backCommand);
        SMIDlet.display.setCurrent(nameBox);
        nameBox.setCommandListener(this);
        break;
      case 22:
        // Pause menu: resume, save, load, sound, info and quit to title.
        switch (menuCursor)
        {
        case 0:
          if (gameStarted) {
            gameState = 40;
          }
          break;
        case 1:
          // A successful save shows a 3-second notice; a failure waits for a key; both return to
          // play.
          if (saveGame())
          {
            showTimedMenu("保存进度成功", 3000, 40);
            break;
          }
          showTimedMenu("保存进度失败", -1, 40);
          break;
        case 2:
          // Loading replaces the current game and restarts play via 41.
          if (loadGame()) {
            gameState = 41;
          } else {
            showTimedMenu("没有进度", 3000, gameState);
          }
          menuCursor = 0;
          break;
        case 3:
          musicOn = !musicOn;
          if (musicOn)
          {
            try
            {
              musicPlayer.close();
              startMusic();
              musicPlayer.start();
            }
            catch (Exception localException4) {
              localException4.printStackTrace();
            }
          }
          else
          {
            try
            {
              musicPlayer.stop();
            }
            catch (Exception localException5) {
              localException5.printStackTrace();
            }
          }
          savePara();
          break;
        case 4:
          showGameInfo();
          break;
        case 5:
          // Quitting ends the session, reloads the title images and resets the title menu.
          gameStarted = false;
          gameState = 3;
          backgroundImage = null;
          backgroundImage = loadImage("/title.png");
          titleImage = loadImage("/back.png");
          ballImage = loadImage("/ball.png");
          tempValue = 0;
          tickCounter = 0;
          menuCursor = 0;
          menuCount = mainMenuItems.length;
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }
    }
    // Cleared so one press acts only once.
    pendingKey = 0;
  }

  /**
   * Key handler for buy menus 10 to 18 in play: right soft steps back one level, directions move
   * the cursor and refresh the description, confirm opens a submenu or goes to a confirm screen 20
   * to 26 after checks.
   */
  private void handleMenuKey()
  {
    // Right soft clears any prompt and climbs one level, with the cursor put back on the entry
    // that was opened.
    if (pendingKey == KEY_RIGHT_SOFT)
    {
      statusText = null;
      switch (subState)
      {
      // Leaving the top buy menu restarts the reveal and enters subState 1, which returns to play
      // on the next frame.
      case 10:
        startReveal();
        subState = 1;
        repaint();
        break;
      case 11:
      case 12:
      case 13:
      case 14:
        // Submenus 11 to 14 come from top rows 0 to 3, so subState - 11 is that row.
        menuCursor = subState - 11;
        menuCount = buyMenuIds.length;
        subState = 10;
        break;
      case 15:
      case 16:
      case 17:
      case 18:
        // Build lists 15 to 18 come from build rows 0 to 3.
        menuCursor = subState - 15;
        menuCount = buildMenuIds.length;
        subState = 11;
        break;
      default:
        break;
      }
    }
    else if ((pendingKey != KEY_LEFT_SOFT) && (pendingKey != KEY_BACK) && (pendingKey != KEY_FIRE))
    {
      // Same press and repeat logic as handleNavKey, with wrap-around.
      tempValue = 0;
      if (keyEvent != 0)
      {
        tempValue = keyEvent;
        keyEvent = 0;
        keyToggle = 0;
      }
      else if (keyRepeatDir != 0)
      {
        keyToggle = keyToggle + 1 & 1;
        if (keyToggle == 0) {
          tempValue = keyRepeatDir;
        }
      }
      if (tempValue != 0)
      {
        if (tempValue < 0)
        {
          menuCursor--;
          if (menuCursor < 0) {
            menuCursor = menuCount - 1;
          }
        }
        else
        {
          menuCursor++;
          if (menuCursor >= menuCount) {
            menuCursor = 0;
          }
        }
        // The description follows the cursor.
        showBuyMessage();
      }
    }
    else
    {
      // Confirm clears the old prompt before the checks below may set a new one.
      statusText = null;

      switch (subState) {
      case 10:
        // Top buy menu rows open build, star, staff and ad lists.
        switch (menuCursor) {
        case 0:
          menuCount = buildMenuIds.length;
          menuCursor = 0;
          subState = 11;
          break;
        case 1:
          menuCount = idolIds.length;
          menuCursor = 0;
          subState = 12;
          break;
        case 2:
          menuCount = staffIds.length;
          menuCursor = 0;
          subState = 13;
          break;
        case 3:
          menuCount = adIds.length;
          menuCursor = 0;
          subState = 14;
          break;
        default:
          break;
        }

        showBuyMessage();
        break;
      case 11:
        // Build menu rows open the four item lists 15 to 18.
        switch (menuCursor) {
        case 0:
          menuCount = washMenuIds.length;
          menuCursor = 0;
          subState = 15;
          break;
        case 1:
          menuCount = cashMenuIds.length;
          menuCursor = 0;
          subState = 16;
          break;
        case 2:
          menuCount = massageMenuIds.length;
          menuCursor = 0;
          subState = 17;
          break;
        case 3:
          menuCount = hairMenuIds.length;
          menuCursor = 0;
          subState = 18;
          break;
        default:
          break;
        }

        showBuyMessage();
        break;
      case 12:
        // A star can be signed whenever money covers the cost; otherwise a short prompt replaces
        // the description.
        if (idolCosts[menuCursor] > money)
        {
          statusText = "资金不足";
          break;
        }

        subState = 20;
        break;
      case 13:
        // A staff slot can be hired only once and only if affordable.
        if (staffHired[menuCursor] > 0)
        {
          statusText = "已经雇佣该人员。";
          break;
        }
        if (staffCosts[menuCursor] > money)
        {
          statusText = "资金不足";
          break;
        }

        subState = 21;
        break;
      case 14:
        if (adCosts[menuCursor] > money)
        {
          statusText = "资金不足";
          break;
        }

        subState = 22;
        break;
      case 15:
      case 16:
      case 17:
      case 18:
        // Item index is cursor + 3 * (list - 15): list 17 row 2 gives item 8, and the confirm
        // screen is 17 + 8 = 25.
        if (buildings[(menuCursor + (subState - 15) * 3)] > 0)
        {
          statusText = "已经建造该项目。";
          break;
        }
        if (buildCosts[(menuCursor + (subState - 15) * 3)] > money)
        {
          statusText = "资金不足";
          break;
        }

        // Lists 15 to 18 map to confirm screens 23 to 26.
        subState += 8;
        break;
      default:
        break;
      }
    }
    // Cleared so one press acts only once.
    pendingKey = 0;
  }

  /**
   * Wraps the description of the highlighted entry for star, ad and item lists; in the other lists
   * messageList stays null, and drawMainGame shows a default prompt there so it does not read the
   * list.
   */
  private static void showBuyMessage()
  {
    statusText = null;
    // Cleared first so text from the previous list never shows in the new one.
    messageList = null;

    switch (subState) {
    case 12:
      SMIDlet.wrapText(idolTexts[menuCursor][0], 120);
      break;
    case 14:
      SMIDlet.wrapText(promotionTexts[menuCursor][0], 120);
      break;
    case 15:
      SMIDlet.wrapText(equipmentDescriptions[menuCursor], 120);
      break;
    case 16:
      SMIDlet.wrapText(equipmentDescriptions[(menuCursor + 3)], 120);
      break;
    case 17:
      SMIDlet.wrapText(equipmentDescriptions[(menuCursor + 6)], 120);
      break;
    case 18:
      SMIDlet.wrapText(equipmentDescriptions[(menuCursor + 9)], 120);
    }
  }

  private static int randomInt(int bound)
  {
    // Returns a value in 0..bound-1 for a positive bound.
    return Math.abs(random.nextInt()) % bound;
  }

  /**
   * Starts the reveal: 16 steps of 30 ms, the first showing the top-left 44 by 52 tile.
   */
  private static void startReveal()
  {
    revealSteps = 16;
    revealX = panelX;
    revealY = panelY;
    revealW = 44;
    revealH = 52;
    // 30 ms frames make the reveal fast; updateState keeps this until it ends.
    frameDelay = 30;
  }

  /**
   * Per-frame play logic: advances a running reveal, runs subState 0 and 1 and the menus, then
   * handles scrolling, the pause menu and purchase confirmation.
   */
  private void updateState()
  {
    // tile-by-tile reveal after a screen change
    if ((revealSteps > 0) && (subState != 1))
    {
      revealSteps -= 1;
      // The last step opens the whole panel again so normal drawing is not clipped.
      if (revealSteps == 0)
      {
        revealX = panelX;
        revealY = panelY;
        revealW = PANEL_WIDTH;
        revealH = PANEL_HEIGHT;
      }
      else
      {
        revealW = 44;
        revealH = 52;
        // Step n (1..15) opens tile n in row-major order. For example, revealSteps 10 gives n = 6,
        // which is column 2, row 1, at offset (88, 52).
        revealX = (panelX + (16 - revealSteps) % 4 * revealW);
        revealY = (panelY + (16 - revealSteps) / 4 * revealH);
      }
      frameDelay = 30;
      // Keys pressed during a reveal are thrown away.
      pendingKey = 0;
      keyEvent = 0;
      keyToggle = 0;

      return;
    }

    switch (subState)
    {
    case 0:
      // Wraps to 0 above 1073741823 like the win screen counter.
      animTick += 1;
      if (animTick > 1073741823) {
        animTick = 0;
      }
      // A pending notice is shown here, on the play thread, and subState 1 takes over when it
      // closes.
      if (pendingEvent > 0)
      {
        subState = 1;

        // 10 and above index customerComments; 1 to 4 show a campaign result; 5 shows the status
        // text set by the purchase.
        if (pendingEvent >= 10)
        {
          showTimedMenu(customerComments[(pendingEvent - 10)], -1, 40);
        }
        else
        {
          if (pendingEvent > promotionTexts.length)
            showTimedMenu(statusText, -1, 40);
          else {
            showTimedMenu(promotionTexts[(pendingEvent - 1)][1], -1, 40);
          }
        }

        pendingEvent = 0;
      }

      break;
    case 1:
      // After a notice the star slogan is wrapped again, since the notice replaced the wrapped
      // text.
      for (loopIndex = 0; loopIndex < idolContracts.length; loopIndex++)
      {
        if (idolContracts[loopIndex] > 7)
        {
          SMIDlet.wrapText(idolTexts[loopIndex][1], 150);
          break;
        }
      }

      // frameDelay 1 runs the next frame at once.
      subState = 0;
      frameDelay = 1;
      eventIndex = 0;

      break;
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
      // Buy menus take their keys in handleMenuKey and skip the handling below.
      frameDelay = 120;
      handleMenuKey();
      pendingKey = 0;

      return;
    }

    // Only subState 0 and confirm screens 20 to 26 reach this point.
    if (pendingKey == KEY_RIGHT_SOFT) {
      // Confirm screens go back to their list: 25 returns to 17 with the same cursor.
      if ((subState >= 20) && (subState <= 26))
        subState -= 8;
    }
    else if ((pendingKey != KEY_LEFT_SOFT) && (pendingKey != KEY_BACK) && (pendingKey != KEY_FIRE))
    {
      // Unlike the menus, a held key here repeats on every frame from the third frame on, because
      // keyToggle keeps growing.
      tempValue = 0;
      if (keyEvent != 0)
      {
        tempValue = keyEvent;
        keyEvent = 0;
        keyToggle = 0;
      }
      else if (keyRepeatDir != 0)
      {
        keyToggle++;
        if (keyToggle > 1) {
          tempValue = keyRepeatDir;
        }
      }
      if (subState == 0)
      {
        // Left and right scroll the scene by 8 pixels; down opens the buy menu with a reveal; up
        // does nothing.
        switch (tempValue)
        {
        case -1:
          scrollX -= 8;
          if (scrollX < 0) {
            scrollX = 0;
          }
          break;
        case 1:
          scrollX += 8;
          // The right limit is the background width minus 176: a 400-pixel image stops at 224.
          if (scrollX >= backgroundImage.getWidth() - 176) {
            scrollX = backgroundImage.getWidth() - 176;
          }
          break;
        case 2:
          startReveal();
          statusText = null;
          subState = 10;
          menuCursor = 0;
          menuCount = buyMenuIds.length;
          break;
        default:
          break;
        }
      }
    }
    else
    {
      switch (subState) {
      case 0:
        // Left soft opens the pause menu; back and fire open the buy menu.
        if (pendingKey == KEY_LEFT_SOFT)
        {
          gameState = 22;
          menuCount = pauseMenuItems.length;
          menuCursor = 0;
          break;
        }
        startReveal();
        statusText = null;
        subState = 10;
        menuCursor = 0;
        menuCount = buyMenuIds.length;
        break;
      case 20:
        // Signing a star cancels every other contract and starts a 10-day one; clearing
        // messageList lets the slogan be wrapped on the next frame.
        for (loopIndex = 0; loopIndex < idolContracts.length; loopIndex++)
        {
          idolContracts[loopIndex] = 0;
        }

        // 10 days keep the overlay visible while the count is above 7, that is for three business
        // days.
        idolContracts[menuCursor] = 10;

        money -= idolCosts[menuCursor];

        messageList = null;

        statusText = "完成雇佣!";
        // pendingEvent 5 shows the status text as a notice on the next frame.
        pendingEvent = (byte)(promotionTexts.length + 1);
        startReveal();
        subState = 0;
        break;
      case 21:
        // Hiring sets the slot and charges its cost.
        staffHired[menuCursor] = 1;

        money -= staffCosts[menuCursor];

        statusText = "完成雇佣!";
        pendingEvent = (byte)(promotionTexts.length + 1);
        startReveal();
        subState = 0;
        break;
      case 22:
        // Only one campaign runs at a time; it starts at 20 days and counts down in runDay().
        for (loopIndex = 0; loopIndex < adLevels.length; loopIndex++)
        {
          adLevels[loopIndex] = 0;
        }

        // The count starts at 20, where the ad bonus is still 0; it peaks when the count reaches
        // 10.
        adLevels[menuCursor] = 20;

        money -= adCosts[menuCursor];

        // Shows campaign result text 1 to 4 on the next frame.
        pendingEvent = (byte)(menuCursor + 1);
        startReveal();
        subState = 0;
        break;
      case 23:
      case 24:
      case 25:
      case 26:
        // Confirm screens 23 to 26 map back to item index cursor + 3 * (screen - 23).
        buildings[(menuCursor + (subState - 23) * 3)] = 1;

        money -= buildCosts[(menuCursor + (subState - 23) * 3)];

        statusText = "完成建造!";
        pendingEvent = (byte)(promotionTexts.length + 1);
        startReveal();
        subState = 0;
        break;
      default:
        break;
      }
    }

    // Cleared so a confirm press acts only once.
    pendingKey = 0;
  }

  /**
   * Draws a frame from the calling thread and waits until paint has finished; used for progress
   * frames while images load, with the progress value kept in pendingCommand.
   */
  private void repaintNow(byte progress)
  {
    pendingCommand = progress;

    repaintPending = true;
    repaint();

    // serviceRepaints blocks until pending paint work is done, and the spin below waits for paint
    // to clear the flag.
    serviceRepaints();

    while (repaintPending);
  }

  /**
   * Resumes after the canvas becomes visible: clears paused, restarts music if on, and starts a
   * new worker thread only when the old loop has already ended.
   */
  public void showNotify()
  {
    if (paused)
    {
      paused = false;

      if (musicOn) {
        try
        {
          musicPlayer.close();
          startMusic();
          musicPlayer.start();
        }
        catch (Exception localException) {
          localException.printStackTrace();
        }
      }

      // run() sets SMIDlet.active when it returns; if the old loop is still sleeping it sees
      // paused false and carries on, so no second thread starts.
      if (SMIDlet.active)
      {
        System.gc();

        SMIDlet.active = false;

        keyRepeatDir = 0;
        keyEvent = 0;
        pendingKey = 0;

        // Held and pending keys are cleared so nothing from before the pause acts in the new loop.
        new Thread(this).start();
      }
    }
  }

  /**
   * Stops music and sets paused; run() returns at its next check.
   */
  public void hideNotify()
  {
    if (musicOn) {
      try
      {
        musicPlayer.stop();
      }
      catch (Exception localException) {
        localException.printStackTrace();
      }
    }

    paused = true;
  }

  /**
   * Draws the title background and only the highlighted main menu entry as outlined text, above a
   * two-frame title animation.
   */
  private void drawTitleMenu(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, 176, 208);
    paramGraphics.drawImage(titleImage, panelX, panelY, 20);

    tempValue = menuCursor;
    // The two 84-pixel frames in backgroundImage switch on bit 2 of tickCounter, every 4 frames.
    paramGraphics.setClip(85, 10, 84, 34);
    paramGraphics.drawImage(backgroundImage, 85 - (tickCounter >> 2 & 0x1) * 84, 10, 20);
    paramGraphics.setClip(0, 0, 176, 208);

    paramGraphics.setColor(16777215);

    // Writes the sound label into mainMenuItems itself.
    if (tempValue == 3)
    {
      mainMenuItems[tempValue] = (musicOn ? "音效:开" : "音效:关");
    }

    // Text goes at x 95, panelY + 20, whatever the anchor argument.
    drawOutlinedText(paramGraphics, mainMenuItems[tempValue], 95, panelY + 20, 20);
  }

  /**
   * Draws text in the large font with a one-pixel outline by stamping it at the eight neighbouring
   * offsets before the fill colour on top.
   */
  public void drawOutlinedText(Graphics paramGraphics, String text, int x, int y, int anchor)
  {
    paramGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
    paramGraphics.setColor(0);

    // Anchor 20 is TOP | LEFT in every call here.
    paramGraphics.drawString(text, x - 1, y, 20);
    paramGraphics.drawString(text, x + 1, y, 20);
    paramGraphics.drawString(text, x, y - 1, 20);
    paramGraphics.drawString(text, x, y + 1, 20);
    paramGraphics.drawString(text, x - 1, y - 1, 20);
    paramGraphics.drawString(text, x - 1, y + 1, 20);
    paramGraphics.drawString(text, x + 1, y - 1, 20);
    paramGraphics.drawString(text, x + 1, y + 1, 20);

    // The fill colour is drawn last, over the outline.
    paramGraphics.setColor(13434879);
    paramGraphics.drawString(text, x, y, 20);
  }

  /**
   * Draws the frame for gameState and clears repaintPending at the end, which releases the wait in
   * run() or repaintNow.
   */
  public void paint(Graphics paramGraphics)
  {
    // Reset on every frame because drawOutlinedText leaves the large font set.
    currentFont = defaultFont;

    // While paused nothing is drawn, but the flag is still cleared so run() does not wait forever.
    if (paused)
    {
      repaintPending = false;
      return;
    }

    paramGraphics.setFont(currentFont);
    paramGraphics.setColor(0);
    paramGraphics.setStrokeStyle(0);

    switch (gameState)
    {
    case 0:
      // Anchor 3 is HCENTER | VCENTER, so the image centres on the panel middle.
      paramGraphics.drawImage(backgroundImage, panelX + 88, panelY + 104, 3);
      break;
    case 2:
    case 3:
    case 5:
      drawTitleMenu(paramGraphics);
      break;
    case 4:
    case 16:
      drawMessageList(paramGraphics);
      break;
    case 8:
      drawMessageBox(paramGraphics, "", messageList.size());
      break;
    case 17:
      // The message box draws its title, lines from menuScroll and a back label at the bottom
      // right.
      drawMessageBox(paramGraphics, statusText, messageList.size());

      paramGraphics.setColor(0);

      paramGraphics.drawString("返回", 146, 193, 20);
      break;
    case 18:
      drawRankScreen(paramGraphics);
      break;
    case 21:
    case 22:
    case 23:
    case 24:
      // Menus draw the tiled title bar and then their rows.
      if ((gameState == 20) || (gameState == 22))
        drawTitleBar(paramGraphics, "菜    单", 1);
      else if (gameState == 21)
      {
        drawTitleBar(paramGraphics, "难    度", 1);
      }
      paramGraphics.setColor(0);

      textX = (panelX + 88);

      paramGraphics.setClip(0, 0, screenWidth, screenHeight);

      // Rows start 50 pixels down in the difficulty menu and 35 in the others, fontHeight + 8
      // apart, centred with anchor 17 (HCENTER | TOP).
      textIndex = (panelY + (gameState == 21 ? 50 : 35));
      for (loopIndex = 0; loopIndex < menuCount; )
      {
        if (menuCursor == loopIndex)
        {
          // The arrow marks the highlighted row.
          paramGraphics.drawImage(arrowImage, panelX + 35, textIndex - 4, 20);
        }

        if (gameState == 20)
        {
          String str;

          if (loopIndex == 3) {
            str = new StringBuffer().append(mainMenuItems[loopIndex]).append(musicOn ? "开" : "关").toString();
          }
          else
          {
            str = mainMenuItems[loopIndex];
          }
          // Entry 3 of each menu gets the current sound state appended.
          paramGraphics.drawString(str, textX, textIndex, 17);
        }
        else if (gameState == 21)
        {
          paramGraphics.drawString(difficultyNames[loopIndex], textX, textIndex, 17);

        }
        else if (gameState == 22)
        {
          String str;

          if (loopIndex == 3) {
            str = new StringBuffer().append(pauseMenuItems[loopIndex]).append(musicOn ? "开" : "关").toString();
          }
          else
          {
            str = pauseMenuItems[loopIndex];
          }
          paramGraphics.drawString(str, textX, textIndex, 17);
        }

        loopIndex++; 
        textIndex += (fontHeight + 8);
      }
      break;
    case 40:
      drawMainGame(paramGraphics);
      break;
    case 41:
      paramGraphics.setColor(0);
      paramGraphics.fillRect(panelX, panelY, 176, 208);
      paramGraphics.setColor(16777215);
      paramGraphics.drawString("载入数据...", panelX + 88, panelY + 104 - 8, 17);
      break;
    // Win screen: five sprites from the win image atlas each cycle at their own speed and show
    // only on frames where their computed index is below 3.
    case 45:
      paramGraphics.setColor(0);
      paramGraphics.fillRect(panelX, panelY, 176, 208);

      // Counts 6 down to 0 every two ticks and draws on values 2, 1 and 0, so 3 of each 7 steps.
      tempValue = 6 - (animTick >> 1) % 7;

      if (tempValue < 3)
      {
        paramGraphics.setClip(panelX + 15, panelY + 20, 50, 50);

        paramGraphics.drawImage(backgroundImage, panelX + 15 - tempValue * 50, panelY + 20, 20);
      }

      // The & 3 term cycles 0 to 3, so this sprite draws on three of four steps.
      tempValue = 3 - ((animTick >> 1) + 1 & 0x3);

      if (tempValue < 3)
      {
        paramGraphics.setClip(panelX + 90, panelY + 35, 25, 25);

        paramGraphics.drawImage(backgroundImage, panelX + 90 - 150 - tempValue * 25, panelY + 35, 20);
      }

      // Steps every four ticks over six values and draws on 0, 1 and 2.
      tempValue = ((animTick >> 2) + 2) % 6;

      if (tempValue < 3)
      {
        paramGraphics.setClip(panelX + 30, panelY + 75, 75, 75);

        paramGraphics.drawImage(backgroundImage, panelX + 30 - tempValue * 75, panelY + 75 - 50, 20);
      }

      tempValue = 4 - ((animTick >> 1) + 3) % 5;

      if (tempValue < 3)
      {
        paramGraphics.setClip(panelX + 100, panelY + 95, 50, 50);

        paramGraphics.drawImage(backgroundImage, panelX + 100 - tempValue * 50, panelY + 95, 20);
      }

      tempValue = 3 - ((animTick >> 2) + 1 & 0x3);

      if (tempValue < 3)
      {
        paramGraphics.setClip(panelX + 20, panelY + 140, 25, 25);

        paramGraphics.drawImage(backgroundImage, panelX + 20 - 150 - tempValue * 25, panelY + 140, 20);
      }

      paramGraphics.setClip(panelX, panelY, 176, 208);

      paramGraphics.setColor(16777215);
      // A white rim then the inner fill form the message box.
      paramGraphics.fillRoundRect(25, panelY + 81, 130, 45, 10, 10);

      paramGraphics.setColor(10345467);
      paramGraphics.fillRoundRect(26, panelY + 81 + 1, 128, 43, 10, 10);

      paramGraphics.setColor(16777215);
      paramGraphics.drawString("恭喜过关！", 30, panelY + 81 + 10, 20);
      break;
    case 100:
      paramGraphics.setColor(16777215);
      paramGraphics.fillRect(0, 0, 176, 208);

      // Centres the splash image on the real screen.
      paramGraphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);

      break;
    default:
      break;
    }
    // Restores font, colour and stroke for the next frame.
    paramGraphics.setFont(currentFont);
    paramGraphics.setColor(0);
    paramGraphics.setStrokeStyle(0);

    // Releases the wait in run() or repaintNow.
    repaintPending = false;
  }

  /**
   * Draws the checkerboard background, optional soft key icons from yesNoImage, and the title
   * centred at the top of the panel.
   */
  private static void drawTitleBar(Graphics paramGraphics, String title, int softKeys) {
    drawTiles(paramGraphics, 0, 0);

    // softKeys 0 leaves out the icons, as in message boxes.
    if (softKeys != 0)
    {
      setPanelClip(paramGraphics, panelX + 5, panelY + 208 - 20, 15, 15);
      paramGraphics.drawImage(yesNoImage, panelX + 5 - 15, panelY + 208 - 20, 20);
      setPanelClip(paramGraphics, panelX + 176 - 20, panelY + 208 - 20, 15, 15);
      paramGraphics.drawImage(yesNoImage, panelX + 176 - 20, panelY + 208 - 20, 20);
      setPanelClip(paramGraphics, 0, 0, screenWidth, screenHeight);
    }

    // Panel centre x, also used by callers that draw centred rows afterwards.
    textX = (panelX + 88);
    paramGraphics.setColor(0);
    paramGraphics.drawString(title, textX, panelY + 6, 17);
  }

  /**
   * Draws the scrolling text: only lines inside the 178-pixel window between the rows computed
   * from menuScroll are drawn, rising one pixel per frame.
   */
  private static void drawMessageList(Graphics paramGraphics)
  {
    paramGraphics.setColor(0);
    paramGraphics.fillRect(panelX, panelY, 176, 208);

    paramGraphics.setColor(16777215);

    // Text outside (10, 10, 156, 178) is clipped.
    paramGraphics.setClip(10, 10, 156, 178);
    // First visible line; lines enter from the bottom, so it stays 0 until menuScroll passes 178.
    int i = (menuScroll - 208 + 30) / (fontHeight + 1);
    if (i < 0) {
      i = 0;
    }

    // Last line that has entered the window, capped at the last line.
    int j = menuScroll / (fontHeight + 1);
    if (j >= messageList.size()) {
      j = messageList.size() - 1;
    }

    // Start y of line i. With menuScroll 200 and fontHeight 12, i is 1 and y is panelY + 1.
    tempY = (panelY + 10 + 208 - 30 - menuScroll + i * (fontHeight + 1));
    for (loopIndex = i; loopIndex <= j; loopIndex++)
    {
      paramGraphics.drawString(messageList.elementAt(loopIndex).toString(), 10, tempY, 20);

      tempY += fontHeight + 1;
    }

    // Soft key icons at the bottom right and centre.
    paramGraphics.setClip(panelX + 176 - 20, panelY + 208 - 20, 15, 15);
    paramGraphics.drawImage(yesNoImage, panelX + 176 - 20, panelY + 208 - 20, 20);

    setPanelClip(paramGraphics, panelX + 80, panelY + 208 - 20, 15, 15);
    paramGraphics.drawImage(yesNoImage, panelX + 80 - 60, panelY + 208 - 20, 20);

    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Draws a message box: the title bar and up to visibleRows lines (one fewer in state 8) starting
   * at menuScroll.
   */
  private static void drawMessageBox(Graphics paramGraphics, String title, int lineCount)
  {
    drawTitleBar(paramGraphics, title, 0);

    if (gameState == 8) {
      loopIndex = (208 - fontHeight * 2 - 20);
    }
    else
    {
      loopIndex = (208 - fontHeight - 20);
    }
    tempY = (panelY + fontHeight + 11);
    textX = (panelX + 9);
    tempX = (panelX + 176 - 8);

    // Fewer lines are drawn near the end: 20 lines at scroll 10 with 13 visible rows draws 10.
    if (gameState == 8)
      tempValue = (visibleRows - 1);
    else {
      tempValue = visibleRows;
    }
    // lineCount - menuScroll can be the smaller count near the end of the text.
    if (lineCount - menuScroll < tempValue) {
      tempValue = lineCount - menuScroll;
    }

    paramGraphics.setColor(0);
    textY = (panelY + fontHeight + 11);

    for (loopIndex = 0; loopIndex < tempValue; loopIndex++)
    {
      paramGraphics.drawString(messageList.elementAt(menuScroll + loopIndex).toString(), textX, textY, 20);

      textY += fontHeight + 1;
    }
  }

  /**
   * Draws a 130 by 45 text box: outline over the translucent screenBuffer pixels, a filled box, or
   * a 171-pixel-wide filled box when x is panelX + 2.
   */
  private static void drawPanelBox(Graphics paramGraphics, int x, int y, boolean translucent)
  {
    // The translucent form outlines twice and lets screenBuffer's alpha pixels show over the
    // scene.
    if (translucent)
    {
      paramGraphics.setColor(16777215);
      paramGraphics.drawRoundRect(x, y, 130, 45, 10, 10);
      paramGraphics.drawRoundRect(x + 1, y + 1, 128, 43, 10, 10);

      // Offset 0 and scan length 128 read rows of 128 entries for 43 rows.
      paramGraphics.drawRGB(screenBuffer, 0, 128, x + 1, y + 1, 128, 43, true);
    } else if (x == panelX + 2)
    {
      // x == panelX + 2 is the star slogan box from drawMainScreen, which spans almost the whole
      // panel.
      paramGraphics.setColor(16777215);
      paramGraphics.fillRoundRect(x, y, 171, 45, 10, 10);

      paramGraphics.setColor(10345467);
      paramGraphics.fillRoundRect(x + 1, y + 1, 169, 43, 10, 10);
    }
    else
    {
      paramGraphics.setColor(16777215);
      paramGraphics.fillRoundRect(x, y, 130, 45, 10, 10);

      paramGraphics.setColor(10345467);
      paramGraphics.fillRoundRect(x + 1, y + 1, 128, 43, 10, 10);
    }

    paramGraphics.setColor(0);
  }

  /**
   * Draws a timed notice (state 18): the info picture vertically centred at the left, a
   * translucent box at panelY + 81, and the wrapped lines centred in it.
   */
  private static void drawRankScreen(Graphics paramGraphics)
  {
    // 208 - height is shifted, so the picture is centred in the panel height.
    paramGraphics.drawImage(infoImage, panelX + 8, panelY + (208 - infoImage.getHeight() >> 1), 20);

    paramGraphics.setClip(0, 0, screenWidth, screenHeight);

    textY = (panelY + 81);
    drawPanelBox(paramGraphics, panelX + 40, textY, true);

    paramGraphics.setColor(255);
    // Centres the lines in the 45-pixel box: two lines at fontHeight 12 start 9 pixels down.
    textY += (45 - messageList.size() * (fontHeight + 1) >> 1);
    for (loopIndex = 0; loopIndex < messageList.size(); loopIndex++)
    {
      paramGraphics.drawString(messageList.elementAt(loopIndex).toString(), panelX + 45, textY, 20);

      textY += fontHeight + 1;
    }
  }

  /**
   * Draws the play screen for subState: the scene for 0, a list for buy menus 10 to 18, and a
   * confirmation card for 20 to 26.
   */
  private static void drawMainGame(Graphics paramGraphics)
  {
    // Every draw below is also limited by the reveal rectangle through setPanelClip.
    setPanelClip(paramGraphics, panelX, panelY, 176, 208);

    switch (subState) {
    case 0:
      // Contracts above 7 days mean a star was just signed, and the star's slogan is wrapped for
      // the overlay. overflowFlag 2 holds back the full notice on those frames.
      for (loopIndex = 0; loopIndex < idolContracts.length; loopIndex++)
      {
        if (idolContracts[loopIndex] > 7)
        {
          SMIDlet.wrapText(idolTexts[loopIndex][1], 170);
          overflowFlag = 2;
          break;
        }
      }
      drawMainScreen(paramGraphics);
      break;
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
      {
        // For each list the switch picks its item ids, header, optional cost table and k, the cost
        // offset of its category.
        int[] arrayOfInt = null;

        int k = 0;

        String str1 = statusText;

        byte[] arrayOfByte;

        String str2;
        // Lists 10, 11 and 13 fall back to a default prompt when no status text is set; the others
        // show the wrapped description.
        switch (subState)
        {
        case 11:
          arrayOfByte = buildMenuIds;

          if ((str1 == null) || (str1.compareTo("") == 0))
          {
            str1 = "请选择您的操作。";
          }
          str2 = "发廊设备";
          break;
        case 12:
          arrayOfByte = idolIds;

          str2 = "明星代言";

          arrayOfInt = idolCosts;
          break;
        case 13:
          arrayOfByte = staffIds;

          if ((str1 == null) || (str1.compareTo("") == 0))
          {
            str1 = "请选择您的操作。";
          }
          str2 = "工作人员";

          arrayOfInt = staffCosts;
          break;
        case 14:
          arrayOfByte = adIds;

          str2 = "宣传广告";

          arrayOfInt = adCosts;
          break;
        case 15:
          arrayOfByte = washMenuIds;

          str2 = "洗发区";

          arrayOfInt = buildCosts;
          break;
        case 16:
          arrayOfByte = cashMenuIds;

          str2 = "收银台";

          arrayOfInt = buildCosts;

          // k shifts the cost index: in list 16 row 1 shows buildCosts[4].
          k = 3;
          break;
        case 17:
          arrayOfByte = massageMenuIds;

          str2 = "按摩区";

          arrayOfInt = buildCosts;

          k = 6;
          break;
        case 18:
          arrayOfByte = hairMenuIds;

          str2 = "烫染区";

          arrayOfInt = buildCosts;

          k = 9;

          break;
        // The top buy menu (subState 10) uses the category ids.
        default:
          arrayOfByte = buyMenuIds;

          if ((str1 == null) || (str1.compareTo("") == 0))
          {
            str1 = "请选择您的操作。";
          }
          str2 = "购买";
        }

        // Tiled background, info picture and text box at the bottom, header at the top.
        drawTiles(paramGraphics, 0, 0);

        paramGraphics.setColor(0);
        paramGraphics.drawImage(infoImage, panelX + 5, panelY + 148, 20);
        drawPanelBox(paramGraphics, panelX + 40, panelY + 143, false);

        paramGraphics.drawString(str2, panelX + 88, panelY + 4, 17);

        // Without a prompt the wrapped description fills the box; with one, the prompt is a single
        // line.
        if ((str1 == null) || (str1.compareTo("") == 0))
        {
          textY = (panelY + 143 + (45 - messageList.size() * (fontHeight + 1) >> 1));

          for (loopIndex = 0; loopIndex < messageList.size(); loopIndex++)
          {
            paramGraphics.drawString(messageList.elementAt(loopIndex).toString(), panelX + 45, textY, 20);

            textY += fontHeight + 1;
          }
        }
        else {
          paramGraphics.drawString(str1, panelX + 45, panelY + 143 + 16, 20);
        }

        setPanelClip(paramGraphics, panelX + 5, panelY + 208 - 20, 15, 15);
        paramGraphics.drawImage(yesNoImage, panelX + 5 - 15, panelY + 208 - 20, 20);
        setPanelClip(paramGraphics, panelX + 176 - 20, panelY + 208 - 20, 15, 15);
        paramGraphics.drawImage(yesNoImage, panelX + 176 - 20, panelY + 208 - 20, 20);

        setPanelClip(paramGraphics, 0, 0, screenWidth, screenHeight);

        // Rows are 24 pixels apart starting 25 below the panel top.
        tempY = panelY + 25;
        for (loopIndex = 0; loopIndex < menuCount; )
        {
          paramGraphics.drawString(itemNames[arrayOfByte[loopIndex]], panelX + 60, tempY, 20);

          // category entries (25 and up) have no icon
          if (arrayOfByte[loopIndex] < 25)
          {
            // Icons are 20 by 18 cells at id * 20 in iconImage.
            paramGraphics.setClip(panelX + 38, tempY - 2, 20, 18);

            paramGraphics.drawImage(iconImage, panelX + 38 - arrayOfByte[loopIndex] * 20, tempY - 2, 20);

            setPanelClip(paramGraphics, 0, 0, screenWidth, screenHeight);
          }

          // The arrow marks the highlighted row.
          if (menuCursor == loopIndex)
          {
            paramGraphics.drawImage(arrowImage, panelX + 15, tempY - 2, 20);
          }
          loopIndex++; 
          tempY += 24;
        }

        // Lists without a cost table (10, 11) draw no prices.
        if (arrayOfInt != null)
        {
          tempY = panelY + 25;

          for (loopIndex = 0; loopIndex < menuCount; )
          {
            // Anchor 24 is TOP | RIGHT, so prices line up at the panel's right edge minus 5.
            paramGraphics.drawString(new StringBuffer().append(arrayOfInt[(loopIndex + k)]).append(" G").toString(), panelX + 176 - 5, tempY, 24);

            loopIndex++; tempY += 24;
          }
        }

        break;
      }
    // Star confirm card: portrait from girlImage, name, cost and the question.
    case 20:
      paramGraphics.setColor(PANEL_BG_COLOR);
      paramGraphics.fillRect(panelX, panelY, 176, 208);

      paramGraphics.setColor(0);

      // Same index to 128-pixel column mapping as in drawMainScreen.
      switch (menuCursor) {
      case 1:
        tempValue = 1;
        break;
      case 2:
        tempValue = 2;
        break;
      case 3:
        tempValue = 3;
        break;
      case 4:
        tempValue = 4;
        break;
      default:
        tempValue = 0;
      }

      paramGraphics.setClip((panelX + 176 - 128) / 2, panelY + 20, 128, 128);
      paramGraphics.drawImage(girlImage, (panelX + 176 - 128) / 2 - tempValue * 128, panelY + 20, 20);

      paramGraphics.setClip(panelX, panelY, 176, 208);
      paramGraphics.drawString(itemNames[idolIds[menuCursor]], panelX + 5, panelY + 15, 20);

      paramGraphics.drawString(new StringBuffer().append(idolCosts[menuCursor]).append(" G").toString(), panelX + 5, panelY + 15 + fontHeight + 2, 20);

      paramGraphics.drawImage(infoImage, panelX + 5, panelY + 148, 20);
      drawPanelBox(paramGraphics, panelX + 40, panelY + 143, false);

      paramGraphics.drawString("确认要雇佣吗？", panelX + 48, panelY + 158, 20);

      setPanelClip(paramGraphics, panelX + 5, panelY + 208 - 20, 15, 15);
      paramGraphics.drawImage(yesNoImage, panelX + 5 - 15, panelY + 208 - 20, 20);
      setPanelClip(paramGraphics, panelX + 176 - 20, panelY + 208 - 20, 15, 15);
      paramGraphics.drawImage(yesNoImage, panelX + 176 - 20, panelY + 208 - 20, 20);

      break;
    // Staff confirm card: the staff sprite is cut from the same resImage cells drawMainScreen uses
    // for that slot.
    case 21:
      paramGraphics.setColor(PANEL_BG_COLOR);
      paramGraphics.fillRect(panelX, panelY, 176, 208);

      paramGraphics.setColor(0);

      tempX = (panelX + 80);
      tempY = (panelY + 80);

      // Cursor 0 uses the cell of slot 0, the walking sprite, at column 151.
      switch (menuCursor)
      {
      case 1:
        setPanelClip(paramGraphics, tempX, tempY, 9, 22);
        paramGraphics.drawImage(resImage, tempX - 207, tempY - 172, 20);
        break;
      case 2:
        setPanelClip(paramGraphics, tempX, tempY, 10, 22);
        paramGraphics.drawImage(resImage, tempX - 187, tempY - 172, 20);
        break;
      case 3:
        setPanelClip(paramGraphics, tempX, tempY, 12, 22);
        paramGraphics.drawImage(resImage, tempX - 175, tempY - 172, 20);
        break;
      default:
        setPanelClip(paramGraphics, tempX, tempY, 12, 22);
        paramGraphics.drawImage(resImage, tempX - 151, tempY - 172, 20);
      }

      paramGraphics.setClip(panelX, panelY, 176, 208);
      paramGraphics.drawString(itemNames[staffIds[menuCursor]], tempX, tempY + 35, 20);

      paramGraphics.drawString(new StringBuffer().append(staffCosts[menuCursor]).append(" G").toString(), tempX, tempY + 35 + fontHeight + 2, 20);

      paramGraphics.drawImage(infoImage, panelX + 5, panelY + 148, 20);
      drawPanelBox(paramGraphics, panelX + 40, panelY + 143, false);

      paramGraphics.drawString("确认要雇佣吗？", panelX + 48, panelY + 158, 20);

      setPanelClip(paramGraphics, panelX + 5, panelY + 208 - 20, 15, 15);
      paramGraphics.drawImage(yesNoImage, panelX + 5 - 15, panelY + 208 - 20, 20);
      setPanelClip(paramGraphics, panelX + 176 - 20, panelY + 208 - 20, 15, 15);
      paramGraphics.drawImage(yesNoImage, panelX + 176 - 20, panelY + 208 - 20, 20);

      break;
    // Ad confirm card: icon at adIds[cursor] * 20 in iconImage, then name and cost.
    case 22:
      paramGraphics.setColor(PANEL_BG_COLOR);
      paramGraphics.fillRect(panelX, panelY, 176, 208);

      paramGraphics.setColor(0);
      tempX = (panelX + 50);
      tempY = (panelY + 50);

      paramGraphics.setClip(tempX, tempY, 20, 18);
      // Icons are 20 pixels wide, as in the lists.
      paramGraphics.drawImage(iconImage, tempX - adIds[menuCursor] * 20, tempY, 20);

      paramGraphics.setClip(panelX, panelY, 176, 208);

      paramGraphics.drawString(itemNames[adIds[menuCursor]], tempX, tempY + 22, 20);

      paramGraphics.drawString(new StringBuffer().append(adCosts[menuCursor]).append(" G").toString(), tempX, tempY + 22 + fontHeight + 2, 20);

      paramGraphics.drawImage(infoImage, panelX + 5, panelY + 148, 20);
      drawPanelBox(paramGraphics, panelX + 40, panelY + 143, false);

      paramGraphics.drawString("确认要采用吗？", panelX + 48, panelY + 158, 20);

      setPanelClip(paramGraphics, panelX + 5, panelY + 208 - 20, 15, 15);
      paramGraphics.drawImage(yesNoImage, panelX + 5 - 15, panelY + 208 - 20, 20);
      setPanelClip(paramGraphics, panelX + 176 - 20, panelY + 208 - 20, 15, 15);
      paramGraphics.drawImage(yesNoImage, panelX + 176 - 20, panelY + 208 - 20, 20);

      break;
    // Build confirm cards 23 to 26 each show the chosen tier using the resImage cells
    // drawMainScreen draws for that category, then name, cost and the question.
    case 23:
      paramGraphics.setColor(PANEL_BG_COLOR);
      paramGraphics.fillRect(panelX, panelY, 176, 208);

      paramGraphics.setColor(0);

      tempX = (panelX + 60);
      tempY = (panelY + 30);

      switch (menuCursor)
      {
      case 1:
        setPanelClip(paramGraphics, tempX, tempY, 52, 52);
        paramGraphics.drawImage(resImage, tempX - 168, tempY - 62, 20);
        break;
      case 2:
        setPanelClip(paramGraphics, tempX, tempY, 52, 62);
        paramGraphics.drawImage(resImage, tempX - 168, tempY, 20);
        break;
      default:
        setPanelClip(paramGraphics, tempX, tempY, 52, 48);
        paramGraphics.drawImage(resImage, tempX - 168, tempY - 114, 20);
      }

      paramGraphics.setClip(panelX, panelY, 176, 208);

      paramGraphics.drawString(itemNames[washMenuIds[menuCursor]], tempX, tempY + 80, 20);
      // Category 0 costs are buildCosts[0..2], so no offset here.
      paramGraphics.drawString(new StringBuffer().append(buildCosts[menuCursor])
        .append(" G").toString(), tempX, tempY + 80 + fontHeight + 2, 20);

      paramGraphics.drawImage(infoImage, panelX + 5, panelY + 148, 20);
      drawPanelBox(paramGraphics, panelX + 40, panelY + 143, false);

      paramGraphics.drawString("确认要建造吗？", panelX + 48, panelY + 158, 20);

      setPanelClip(paramGraphics, panelX + 5, panelY + 208 - 20, 15, 15);
      paramGraphics.drawImage(yesNoImage, panelX + 5 - 15, panelY + 208 - 20, 20);
      setPanelClip(paramGraphics, panelX + 176 - 20, panelY + 208 - 20, 15, 15);
      paramGraphics.drawImage(yesNoImage, panelX + 176 - 20, panelY + 208 - 20, 20);
      break;
    // Category 1 tiers are 35-pixel cells and cost buildCosts[3..5].
    case 24:
      paramGraphics.setColor(PANEL_BG_COLOR);
      paramGraphics.fillRect(panelX, panelY, 176, 208);

      paramGraphics.setColor(0);

      tempX = (panelX + 50);
      tempY = (panelY + 20);
      setPanelClip(paramGraphics, tempX, tempY, 48, 35);

      switch (menuCursor)
      {
      case 1:
        paramGraphics.drawImage(resImage, tempX - 101, tempY - 144 - 35, 20);
        break;
      case 2:
        paramGraphics.drawImage(resImage, tempX - 101, tempY - 144 - 70, 20);
        break;
      default:
        paramGraphics.drawImage(resImage, tempX - 101, tempY - 144, 20);
      }

      paramGraphics.setClip(panelX, panelY, 176, 208);
      paramGraphics.drawString(itemNames[cashMenuIds[menuCursor]], tempX, tempY + 70, 20);

      paramGraphics.drawString(new StringBuffer().append(buildCosts[(menuCursor + 3)]).append(" G").toString(), tempX, tempY + 70 + fontHeight + 2, 20);

      paramGraphics.drawImage(infoImage, panelX + 5, panelY + 148, 20);
      drawPanelBox(paramGraphics, panelX + 40, panelY + 143, false);

      paramGraphics.drawString("确认要建设吗？", panelX + 48, panelY + 158, 20);

      setPanelClip(paramGraphics, panelX + 5, panelY + 208 - 20, 15, 15);
      paramGraphics.drawImage(yesNoImage, panelX + 5 - 15, panelY + 208 - 20, 20);
      setPanelClip(paramGraphics, panelX + 176 - 20, panelY + 208 - 20, 15, 15);
      paramGraphics.drawImage(yesNoImage, panelX + 176 - 20, panelY + 208 - 20, 20);

      break;
    // Category 2 tiers are 101 by 88 cells and cost buildCosts[6..8].
    case 25:
      paramGraphics.setColor(PANEL_BG_COLOR);
      paramGraphics.fillRect(panelX, panelY, 176, 208);

      paramGraphics.setColor(0);

      tempX = (panelX + 30);
      tempY = (panelY + 20);

      setPanelClip(paramGraphics, tempX, tempY, 101, 88);
      switch (menuCursor)
      {
      case 1:
        paramGraphics.drawImage(resImage, tempX, tempY - 88, 20);
        break;
      case 2:
        paramGraphics.drawImage(resImage, tempX, tempY - 176, 20);
        break;
      default:
        paramGraphics.drawImage(resImage, tempX, tempY, 20);
      }

      paramGraphics.setClip(panelX, panelY, 176, 208);

      paramGraphics.drawString(itemNames[massageMenuIds[menuCursor]], tempX, tempY + 95, 20);

      paramGraphics.drawString(new StringBuffer().append(buildCosts[(menuCursor + 6)]).append(" G").toString(), tempX, tempY + 95 + fontHeight + 2, 20);

      paramGraphics.drawImage(infoImage, panelX + 5, panelY + 148, 20);
      drawPanelBox(paramGraphics, panelX + 40, panelY + 143, false);

      paramGraphics.drawString("确认要建设吗？", panelX + 48, panelY + 158, 20);

      setPanelClip(paramGraphics, panelX + 5, panelY + 208 - 20, 15, 15);
      paramGraphics.drawImage(yesNoImage, panelX + 5 - 15, panelY + 208 - 20, 20);
      setPanelClip(paramGraphics, panelX + 176 - 20, panelY + 208 - 20, 15, 15);
      paramGraphics.drawImage(yesNoImage, panelX + 176 - 20, panelY + 208 - 20, 20);

      break;
    // Category 3 tiers are 66 by 48 cells and cost buildCosts[9..11].
    case 26:
      paramGraphics.setColor(PANEL_BG_COLOR);
      paramGraphics.fillRect(panelX, panelY, 176, 208);

      paramGraphics.setColor(0);

      tempX = (panelX + 50);
      tempY = (panelY + 30);

      setPanelClip(paramGraphics, tempX, tempY, 66, 48);
      switch (menuCursor)
      {
      case 1:
        paramGraphics.drawImage(resImage, tempX - 101, tempY - 48, 20);
        break;
      case 2:
        paramGraphics.drawImage(resImage, tempX - 101, tempY - 96, 20);
        break;
      default:
        paramGraphics.drawImage(resImage, tempX - 101, tempY, 20);
      }

      paramGraphics.setClip(panelX, panelY, 176, 208);

      paramGraphics.drawString(itemNames[hairMenuIds[menuCursor]], tempX, tempY + 50, 20);

      paramGraphics.drawString(new StringBuffer().append(buildCosts[(menuCursor + 9)]).append(" G").toString(), tempX, tempY + 50 + fontHeight + 2, 20);

      paramGraphics.drawImage(infoImage, panelX + 5, panelY + 148, 20);
      drawPanelBox(paramGraphics, panelX + 40, panelY + 143, false);

      paramGraphics.drawString("确认要建造吗？", panelX + 48, panelY + 158, 20);

      setPanelClip(paramGraphics, panelX + 5, panelY + 208 - 20, 15, 15);
      paramGraphics.drawImage(yesNoImage, panelX + 5 - 15, panelY + 208 - 20, 20);
      setPanelClip(paramGraphics, panelX + 176 - 20, panelY + 208 - 20, 15, 15);
      paramGraphics.drawImage(yesNoImage, panelX + 176 - 20, panelY + 208 - 20, 20);
      break;
    default:
      break;
    }

    // Leaves a full-screen clip for the rest of paint.
    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
    paramGraphics.setColor(0);
  }

  /**
   * Draws digits from numberImage, each 8 pixels wide, from right to left. With leftAligned true,
   * x is where the first digit goes. For example, 305 draws 5 at x + 16, then 0, then 3 at x.
   * With false, the last digit ends at x.
   */
  private static void drawNumber(Graphics paramGraphics, long value, int x, int y, boolean leftAligned)
  {
    // Zero is one glyph: the strip's first cell; the right-aligned form steps back 8 pixels first.
    if (value == 0L) {
      if (!leftAligned) {
        x -= 8;
      }
      setPanelClip(paramGraphics, x, y, 8, 8);
      paramGraphics.drawImage(numberImage, x, y, 20);
    }
    else {
      // digits counts decimal digits; step is the glyph width.
      int digits = 0; int step = 8;

      // The sign is dropped, so negative values draw as their absolute value.
      long l = Math.abs(value);

      // Counts digits by repeated division: 305 gives 3.
      for (long l1 = l; l1 > 0L; ) {
        l1 /= 10L;

        digits++;
      }
      int k;
      // left-aligned numbers start from their last digit, right-aligned ones from the anchor
      if (leftAligned)
      {
        tempX = (x + (digits - 1) * step);
      }
      else {
        tempX = (x - step);
      }
      for (loopIndex = 0; loopIndex < digits; )
      {
        if (l == 0L)
        {
          k = 0;
        }
        else
        {
          // Digits come out lowest first, drawn from the rightmost place leftward.
          k = (int)(l % 10L);
          l /= 10L;
        }

        setPanelClip(paramGraphics, tempX, y, 8, 8);

        // Shifting the strip left by k * 8 puts glyph k under the 8-pixel clip.
        paramGraphics.drawImage(numberImage, tempX - k * 8, y, 20);

        tempX -= step;
        loopIndex++;
      }
    }

    // Restores a full-screen clip, still limited by the reveal.
    setPanelClip(paramGraphics, 0, 0, screenWidth, screenHeight);
  }

  /**
   * On the title screen, moves or confirms at once; elsewhere it dismisses an open message,
   * records a direction for the next frame, or stores soft, back and fire codes in pendingKey.
   */
  public void keyPressed(int keyCode)
  {
    // The title menu is handled directly in the key callback rather than on the worker thread.
    if (gameState == 3)
    {
      switch (getGameAction(keyCode))
      {
      case UP:
      case LEFT:
        menuCursor--;
        if (menuCursor < 0)
          menuCursor = mainMenuItems.length - 1;
        navPending = true;
        break;
      case RIGHT:
      case DOWN:
        menuCursor++;
        if (menuCursor >= mainMenuItems.length)
          menuCursor = 0;
        navPending = true;
        break;
      // Fire runs the confirm, then falls into the default branch, which confirms again only if
      // the code is also the left soft code.
      case FIRE:
        pendingKey = (byte)keyCode;
        handleNavKey();
        // falls through
      default:
        if (keyCode == KEY_LEFT_SOFT)
        {
          pendingKey = (byte)keyCode;
          handleNavKey();
        }
        break;
      }

      // Any key on the title also clears transitionActive.
      transitionActive = false;

      return;
    }

    // While a message or win screen is up: up and down scroll message boxes, the right soft key
    // closes a message box (17), and any other key closes the others.
    if (transitionActive)
    {
      // States 9 and 17 can scroll with up and down, or their keypad alternatives.
      if ((gameState == 9) || (gameState == 17))
      {
        int i = getGameAction(keyCode);

        if (((i == UP) || (keyCode == KEY_UP_ALT)) && (keyRepeatDir != -2))
        {
          keyRepeatDir = -2;
          keyEvent = -2;
        }
        else if (((i == DOWN) || (keyCode == KEY_DOWN_ALT)) && (keyRepeatDir != 2))
        {
          keyRepeatDir = 2;
          keyEvent = 2;
        }
        else if (gameState == 17)
        {
          // In state 17 only the right soft key closes the box; other keys do nothing.
          if (keyCode == KEY_RIGHT_SOFT)
          {
            transitionActive = false;
            pendingKey = 0;
            keyEvent = 0;
            keyRepeatDir = 0;
            return;
          }
        }
        else {
          // In state 9 any other key closes it.
          transitionActive = false;
          pendingKey = 0;
          keyEvent = 0;
          keyRepeatDir = 0;
        }
      } else {
        // Any key dismisses other states with transitionActive set, such as the notice and win
        // screens.
        transitionActive = false;
        pendingKey = 0;
        keyEvent = 0;
        keyRepeatDir = 0;
      }

    }
    else if ((keyCode != KEY_LEFT_SOFT) && (keyCode != KEY_BACK) && (keyCode != KEY_RIGHT_SOFT) && (keyCode != KEY_FIRE))
    {
      // Directions count only in states 4, 7 to 40 and 60 and above; in others they are dropped.
      if (((gameState >= 7) && (gameState <= 40)) || (gameState >= 60) || (gameState == 4))
      {
        switch (getGameAction(keyCode))
        {
        case UP:
          if (keyRepeatDir != -2)
          {
            keyRepeatDir = -2;

            keyEvent = -2;
          }

          break;
        case LEFT:
          if (keyRepeatDir != -1)
          {
            keyRepeatDir = -1;

            keyEvent = -1;
          }

          break;
        case RIGHT:
          if (keyRepeatDir != 1)
          {
            keyRepeatDir = 1;

            keyEvent = 1;
          }

          break;
        case DOWN:
          if (keyRepeatDir != 2)
          {
            keyRepeatDir = 2;

            keyEvent = 2;
          }

          break;
        default:
          // If no game action matched, the keypad codes 2, 4, 6, 8 are checked.
          switch (keyCode)
          {
          case KEY_UP_ALT:
            if (keyRepeatDir != -2)
            {
              keyRepeatDir = -2;

              keyEvent = -2;
            }

            break;
          case KEY_LEFT_ALT:
            if (keyRepeatDir != -1)
            {
              keyRepeatDir = -1;

              keyEvent = -1;
            }

            break;
          case KEY_RIGHT_ALT:
            if (keyRepeatDir != 1)
            {
              keyRepeatDir = 1;

              keyEvent = 1;
            }

            break;
          case KEY_DOWN_ALT:
            if (keyRepeatDir != 2)
            {
              keyRepeatDir = 2;

              keyEvent = 2;
            }

            break;
          default:
            break;
          }
          break;
        }
      }
    }
    else
    {
      // Soft, back and fire codes wait in pendingKey for the frame handler.
      pendingKey = (byte)keyCode;
    }
  }

  /**
   * Releasing any key stops the repeat; keyEvent stays, so a quick tap still counts once.
   */
  public void keyReleased(int keyCode)
  {
    keyRepeatDir = 0;
  }

  /**
   * Loads the play images, drawing a splash frame between groups through repaintNow with 50, 60
   * and 80 as progress values.
   */
  private void loadGameImages()
  {
    iconImage = loadImage("/icon.png");

    repaintNow((byte)50);

    resImage = loadImage("/res.png");

    repaintNow((byte)60);

    // Three sprites are cropped from the sprite sheet as separate images for drawAnimations and
    // the spot layer.
    spotImage = loadImageRegion("/res.png", 149, 218, 25, 46);

    signImage = loadImageRegion("/res.png", 174, 235, 42, 29);

    signAltImage = loadImageRegion("/res.png", 174, 206, 42, 29);

    numberImage = loadImage("/num.png");
    arrowImage = loadImage("/arrow.png");

    repaintNow((byte)80);

    yesNoImage = loadImage("/yesno.png");
    infoImage = loadImage("/mi.png");
  }

  /**
   * Writes the 60-byte settings record 1 in store "para": score at 1 via writeIntLE, name at 10 to
   * 29 and phone at 30 to 59, two bytes per character and zero padded. Failures are printed and
   * ignored.
   */
  private static void savePara()
  {
    try
    {
      RecordStore localRecordStore = RecordStore.openRecordStore("para", true);
      // Bytes 0 and 5 to 9 stay zero.
      byte[] arrayOfByte = new byte[60];
      SMIDlet.writeIntLE(arrayOfByte, 1, saveScore);

      // Copies two bytes per character: a 3-character name fills 10 to 15 and 16 to 29 are zeroed;
      // more than 10 characters would not fit in this slot.
      System.arraycopy(SMIDlet.toUnicodeBytes(playerName), 0, arrayOfByte, 10, playerName.length() << 1);

      for (loopIndex = 10 + (playerName.length() << 1); loopIndex < 30; loopIndex++)
      {
        arrayOfByte[loopIndex] = 0;
      }

      // The phone slot holds at most 15 characters; an 11-character number fills 30 to 51.
      System.arraycopy(SMIDlet.toUnicodeBytes(playerPhone), 0, arrayOfByte, 30, playerPhone.length() << 1);

      for (loopIndex = 30 + (playerPhone.length() << 1); loopIndex < 60; loopIndex++)
      {
        arrayOfByte[loopIndex] = 0;
      }

      try
      {
        // Record 1 is overwritten; if it does not exist yet, the record is added instead.
        localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      }
      catch (InvalidRecordIDException localInvalidRecordIDException) {
        try {
          localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
        }
        catch (Exception localException3)
        {
          localException3.printStackTrace();
        }
      }
      catch (Exception localException1)
      {
        localException1.printStackTrace();
      }

      // Runs when the write succeeds or its error was caught.
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException2)
    {
      // Opening the store failed; nothing is saved.
      System.out.println("savepara err");
    }
  }

  /**
   * Reads record 1 of "para" into score, name and phone; any failure, such as a missing record,
   * leaves the current values.
   */
  private static void loadPara()
  {
    try
    {
      RecordStore localRecordStore = RecordStore.openRecordStore("para", true);
      byte[] arrayOfByte;
      // The store is closed whether or not the read succeeds.
      try {
        arrayOfByte = localRecordStore.getRecord(1);
      }
      finally {
        localRecordStore.closeRecordStore();
      }

      // Same offsets as savePara; trim removes padding from the decoded text.
      saveScore = SMIDlet.readIntLE(arrayOfByte, 1);

      playerName = SMIDlet.decodeUnicode(arrayOfByte, 10, 29).trim();

      playerPhone = SMIDlet.decodeUnicode(arrayOfByte, 30, 59).trim();
    }
    catch (Exception localException) {
      // Missing or short records end up here.
      System.out.println("readPara err");
    }
  }

  /**
   * Saved game record layout, 118 bytes: money at 0, customers at 4, fans at 20, buildings at
   * 48..59, star contracts at 60..64, staff at 65..68, ads at 69..72, difficulty at 74, name at
   * 90..109 and dayCount at 114. The gaps are zero.
   */
  private static boolean saveGame()
  {
    // Every gap byte stays zero since the array starts zeroed.
    byte[] arrayOfByte = new byte[118];

    SMIDlet.writeIntLE(arrayOfByte, 0, money);
    SMIDlet.writeIntLE(arrayOfByte, 4, customers);
    SMIDlet.writeIntLE(arrayOfByte, 20, fans);

    System.arraycopy(buildings, 0, arrayOfByte, 48, 12);

    System.arraycopy(idolContracts, 0, arrayOfByte, 60, 5);

    System.arraycopy(staffHired, 0, arrayOfByte, 65, 4);

    System.arraycopy(adLevels, 0, arrayOfByte, 69, 4);

    arrayOfByte[74] = (byte)difficulty;

    // The name slot holds at most 10 characters, two bytes each.
    System.arraycopy(SMIDlet.toUnicodeBytes(playerName), 0, arrayOfByte, 90, playerName.length() << 1);

    for (loopIndex = 90 + (playerName.length() << 1); loopIndex < 110; loopIndex++)
    {
      arrayOfByte[loopIndex] = 0;
    }

    SMIDlet.writeIntLE(arrayOfByte, 114, dayCount);
    // Becomes false if the record cannot be written or added.
    boolean saved = true;
    try
    {
      RecordStore localRecordStore = RecordStore.openRecordStore("game", true);
      try
      {
        // Overwrite record 1, or add it on first save.
        localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      }
      catch (InvalidRecordIDException localInvalidRecordIDException) {
        try {
          localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
        }
        catch (Exception localException3)
        {
          localException3.printStackTrace();
          saved = false;
        }
      }
      catch (Exception localException1)
      {
        localException1.printStackTrace();
        saved = false;
      }

      localRecordStore.closeRecordStore();
    }
    catch (Exception localException2)
    {
      System.out.println("savegame err");

      // The store could not be opened.
      return false;
    }

    return saved;
  }

  /**
   * Reads record 1 of "game" into the live state; returns false when it is missing, unreadable or
   * not 118 bytes long. The arrays must already exist, as state 0 allocates them.
   */
  private static boolean loadGame()
  {
    try
    {
      RecordStore localRecordStore = RecordStore.openRecordStore("game", true);
      byte[] arrayOfByte;
      try {
        arrayOfByte = localRecordStore.getRecord(1);
      }
      finally {
        localRecordStore.closeRecordStore();
      }

      // Only a record of exactly 118 bytes is accepted; anything else is treated as no save.
      if (arrayOfByte.length != 118) {
        return false;
      }

      // Same offsets as saveGame; play time, scroll and timers are not stored and startNewGame
      // resets them.
      money = SMIDlet.readIntLE(arrayOfByte, 0);
      customers = SMIDlet.readIntLE(arrayOfByte, 4);
      fans = SMIDlet.readIntLE(arrayOfByte, 20);

      System.arraycopy(arrayOfByte, 48, buildings, 0, 12);
      System.arraycopy(arrayOfByte, 60, idolContracts, 0, 5);
      System.arraycopy(arrayOfByte, 65, staffHired, 0, 4);
      System.arraycopy(arrayOfByte, 69, adLevels, 0, 4);
      // A byte value is taken as is and used as the difficulty index.
      difficulty = arrayOfByte[74];

      playerName = SMIDlet.decodeUnicode(arrayOfByte, 90, 109).trim();

      dayCount = SMIDlet.readIntLE(arrayOfByte, 114);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      return false;
    }

    // Reached only when every field was read.
    return true;
  }

  /**
   * Capacity is 150 plus each built item's buildCapacity: three built items give 450.
   */
  private static int maxCustomers()
  {
    int i = 150;

    for (loopIndex = 0; loopIndex < buildings.length; loopIndex++)
    {
      if (buildings[loopIndex] > 0)
      {
        i += buildCapacity[loopIndex];
      }
    }

    return i;
  }

  /**
   * Clears all owned items and counters and sets the starting money for the difficulty; every
   * difficulty starts with 100 customers and 6000 fans.
   */
  private static void resetGame()
  {
    dayCount = 0;

    for (loopIndex = 0; loopIndex < buildings.length; loopIndex++)
    {
      buildings[loopIndex] = 0;
    }

    for (loopIndex = 0; loopIndex < idolContracts.length; loopIndex++)
    {
      idolContracts[loopIndex] = 0;
    }

    for (loopIndex = 0; loopIndex < staffHired.length; loopIndex++)
    {
      staffHired[loopIndex] = 0;
    }

    for (loopIndex = 0; loopIndex < adLevels.length; loopIndex++)
    {
      adLevels[loopIndex] = 0;
    }

    // Only money differs between difficulties.
    switch (difficulty)
    {
    case 0:
      money = 5000;
      customers = 100;
      fans = 6000;
      break;
    case 1:
      money = 1500;
      customers = 100;
      fans = 6000;
      break;
    case 2:
      money = 1000;
      customers = 100;
      fans = 6000;
    }
  }

  /**
   * Prepares a game session for both new and loaded games: swaps title images for play images,
   * resets per-session counters and starts the reveal, with music restarted around the loading
   * when on.
   */
  private void startNewGame()
  {
    gameStarted = true;

    backgroundImage = null;
    titleImage = null;
    ballImage = null;
    System.gc();

    // The player is closed before the large images load and recreated after them.
    if (musicOn) {
      try {
        musicPlayer.close();
      } catch (Exception localException) {
        localException.printStackTrace();
      }
    }

    backgroundImage = loadImage("/bg.png");

    girlImage = loadImage("/girl.png");

    // A loaded save may hold a fresh star contract, so its slogan is wrapped now.
    for (loopIndex = 0; loopIndex < idolContracts.length; loopIndex++)
    {
      if (idolContracts[loopIndex] > 7)
      {
        SMIDlet.wrapText(idolTexts[loopIndex][1], 150);
        break;
      }
    }

    // Per-session timers and notices start empty, so a loaded game starts its first day after a
    // full second of play.
    animTick = 0;

    scrollX = 0;

    playTime = 0;

    eventIndex = 0;
    pendingEvent = 0;

    overflowFlag = 0;

    extraCount = 5;

    revealX = panelX;
    revealY = panelY;
    revealW = PANEL_WIDTH;
    revealH = PANEL_HEIGHT;

    // startReveal replaces the full-panel rectangle set above with the first tile.
    startReveal();

    menuScroll = 0;

    pendingKey = 0;
    keyRepeatDir = 0;

    // A new player is created, since the old one was closed above.
    if (musicOn)
      try {
        startMusic();
        musicPlayer.start();
      } catch (Exception localException1) {
        localException1.printStackTrace();
      }
  }

  /**
   * Score is 50000 minus one point per 5 days, never below 1: 250 days give 49950.
   */
  private static int calcScore()
  {
    int i = 50000 - dayCount / 5;

    if (i <= 0) {
      i = 1;
    }
    return i;
  }

  /**
   * Handles TextBox commands: OK with a non-empty name (state 11) saves it and goes to the intro,
   * OK with an 11-character entry (state 14) saves it as phone and fetches; Back returns to the
   * menu.
   */
  public void commandAction(Command command, Displayable displayable)
  {
    if (command == okCommand)
    {
      if (gameState == 11)
      {
        // An empty name keeps the TextBox open.
        if (nameBox.getString().compareTo("") != 0)
        {
          playerName = nameBox.getString();

          savePara();
          gameState = 12;
          SMIDlet.display.setCurrent(this);
        }
      }
      else if ((gameState == 14) && 
        (nameBox.getString().length() == 11))
      {
        // Only an entry of exactly 11 characters is accepted.
        playerPhone = nameBox.getString();
        savePara();

        // Duration 1 becomes a 0-frame timer, so the message shows for one frame and then state 61
        // fetches.
        showMessage("上传成绩", "正在连接......", 1, 61);

        SMIDlet.display.setCurrent(this);
      }

    }
    else if (command == backCommand)
    {
      // Back from name entry returns to the difficulty menu; from phone entry to state 20.
      if (gameState == 11)
      {
        gameState = 21;

        SMIDlet.display.setCurrent(this);
      }
      else if (gameState == 14)
      {
        gameState = 20;

        SMIDlet.display.setCurrent(this);
      }
    }
  }

  /**
   * Fetches the text at the URL over HTTP and returns it; any failure is caught and a fixed busy
   * text is returned instead.
   */
  public String fetchRemoteText(String paramString)
    throws IOException
  {
    System.out.println("opening");
    try
    {
      // A plain HTTP GET; the reply is read with the MIDlet helper as UTF8.
      httpConnection = ((HttpConnection)Connector.open(paramString));
      inputStream = httpConnection.openInputStream();

      midlet.setInput(inputStream, "UTF8");
      paramString = midlet.readAll();
      System.out.println(new StringBuffer().append("get=").append(paramString).append("=get").toString());

      inputStream.close();
      httpConnection.close();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      // The busy text goes into the message box in place of the reply.
      return "网络忙，请稍候再试!";
    }

    return paramString;
  }

  /**
   * Loads the whole image and returns a crop of it (transform 0, no rotation), dropping the full
   * image so it can be collected; a failed load leaves no image to crop.
   */
  public static Image loadImageRegion(String res, int x, int y, int width, int height)
  {
    Image img = loadImage(res);
    // Copies the region out so only the small image stays in memory.
    Image scaled = Image.createImage(img, x, y, width, height, 0);
    img = null;
    System.gc();
    return scaled;
  }
}
