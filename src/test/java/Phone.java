import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.rules.ExternalResource;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts SMIDlet in MicroEmulator without a window, as org.microemu.app.Headless does (J2SE
 * device, in-memory record stores), and plays it through the phone's keys; a fresh MIDlet for
 * each test.
 */
final class Phone extends ExternalResource {
  /**
   * Key codes passed to keyPressed: soft keys -6 and -7, fire -5, arrows -1 to -4.
   */
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  private Thread host = new Thread(() -> Headless.main(new String[] {"SMIDlet"}), "host");
  private MIDlet midlet, ended;
  private Class<?> game;

  /** Starts the MIDlet as the application manager does and waits for the title menu. */
  @Override
  protected void before() throws Exception {
    // As a daemon, a host that never returns cannot keep the test JVM alive.
    host.setDaemon(true);
    host.start();
    // After restart the bridge may still report the ended MIDlet, so the wait holds out for a new
    // one that has a current screen.
    await(() -> (midlet = MIDletBridge.getCurrentMIDlet()) != null && midlet != ended
        && midlet.getClass().getName().equals("SMIDlet")
        && display() != null && display().getCurrent() != null, 10);
    // BusinessGame is loaded through the MIDlet's own loader; a copy from the test's loader would
    // have separate static fields.
    game = midlet.getClass().getClassLoader().loadClass("BusinessGame");
    // The logo and loading screens come before the title, hence the longer wait.
    await(() -> state() == 3, 20);
  }

  /** Ends the MIDlet and starts it again on the same phone, whose record stores stay. */
  void restart() throws Exception {
    ended = midlet;
    stop();
    // Starting again on the same emulator keeps its in-memory record stores.
    host = new Thread(() -> ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true), "host");
    before();
  }

  DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  private Field field(String name) throws NoSuchFieldException {
    Field f = game.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** A static field of the running BusinessGame. */
  Object get(String name) {
    try {
      // All the fields read here are static, so there is no instance.
      return field(name).get(null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  void set(String name, Object value) throws ReflectiveOperationException {
    field(name).set(null, value);
  }

  int state() {
    return (Integer) get("gameState");
  }

  /** The lines the game shows in its current popup or text screen. */
  String text() {
    Vector<?> lines = (Vector<?>) get("messageList");
    StringBuilder b = new StringBuilder();
    for (Object line : lines) b.append(line);
    return b.toString();
  }

  /** Presses and releases each key, waiting until the game thread has taken it. */
  void press(int... keys) throws Exception {
    for (int key : keys) {
      // a popup takes keys once its first frame has armed it; the salon drops them while it redraws
      await(() -> !(state() == 17 || state() == 18 || state() == 45) || (Boolean) get("transitionActive"), 5);
      await(() -> state() != 40 || ((Integer) get("revealSteps")) == 0, 5);
      display().keyPressed(key);
      display().keyReleased(key);
      // callSerially runs after the key events already queued, so when the latch opens the display
      // has passed the key on.
      CountDownLatch delivered = new CountDownLatch(1);
      display().getDisplay().callSerially(delivered::countDown);
      delivered.await(5, TimeUnit.SECONDS);
      // Both fields back at 0 show that the game thread has consumed the key.
      await(() -> ((Integer) get("keyEvent")) == 0 && ((Integer) get("pendingKey")) == 0, 5);
    }
  }

  /** Answers the name box with the game's own OK or back command. */
  void answerName(String name, String command) throws Exception {
    await(() -> display().getCurrent() instanceof TextBox, 5);
    TextBox box = (TextBox) display().getCurrent();
    box.setString(name);
    // The game's own Command objects are used, so its listener treats this as the real OK or back.
    display().commandAction((Command) get(command), box);
  }

  /** From the title: 开始游戏, the difficulty, a name; the intro is skipped into the salon. */
  void newGame(int difficulty, String name) throws Exception {
    press(FIRE);
    await(() -> state() == 21, 5);
    for (int i = 0; i < difficulty; i++) press(DOWN);
    press(FIRE);
    answerName(name, "okCommand");
    await(() -> state() == 16, 5);
    press(RIGHT_SOFT);
    await(() -> state() == 40, 5);
  }

  /** Writes record 1 of "game", then chooses 载入进度 on the title and waits for the salon. */
  void load(byte[] save) throws Exception {
    write("game", save);
    press(DOWN, FIRE);
    await(() -> state() == 40, 5);
  }

  /** Chooses 保存进度 in the pause menu and returns the saved record. */
  byte[] save() throws Exception {
    await(() -> state() == 40, 5);
    press(LEFT_SOFT);
    await(() -> state() == 22, 5);
    // 保存进度 is pause item 1. The record is read once its result popup (18) shows, and the popup is
    // left open.
    press(DOWN, FIRE);
    await(() -> state() == 18, 5);
    return record("game");
  }

  /** Chooses 载入进度 in the pause menu after writing record 1 of "game". */
  void reload(byte[] save) throws Exception {
    write("game", save);
    await(() -> state() == 40, 5);
    press(LEFT_SOFT);
    await(() -> state() == 22, 5);
    press(DOWN, DOWN, FIRE);
    await(() -> state() == 40, 5);
  }

  /** Waits for the next popup of the salon and closes it with a key; returns its text. */
  String popup(int seconds) throws Exception {
    await(() -> state() == 18, seconds);
    String shown = text();
    press(FIRE);
    await(() -> state() != 18, 5);
    return shown;
  }

  static byte[] record(String store) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(store, false);
    try {
      return rs.getRecord(1);
    } finally {
      rs.closeRecordStore();
    }
  }

  static void write(String store, byte[] data) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(store, true);
    // In MIDP the first record added to a store gets id 1, which record() reads.
    if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
    else rs.setRecord(1, data, 0, data.length);
    rs.closeRecordStore();
  }

  /** A "game" record in the layout above saveGame. */
  static byte[] saveOf(int money, int customers, int fans, int difficulty, int day) {
    // The game treats a record of any length other than 118 as no save.
    byte[] r = new byte[118];
    putInt(r, 0, money);
    putInt(r, 4, customers);
    putInt(r, 20, fans);
    r[74] = (byte) difficulty;
    // A one-letter name, 'T', stored in UTF-16LE at offset 90.
    r[90] = 'T';
    putInt(r, 114, day);
    return r;
  }

  static void putInt(byte[] r, int at, int v) {
    // Little-endian: 1000 becomes the bytes E8 03 00 00.
    for (int i = 0; i < 4; i++) r[at + i] = (byte) (v >> (8 * i));
  }

  static int intAt(byte[] r, int at) {
    return (r[at] & 0xff) | (r[at + 1] & 0xff) << 8 | (r[at + 2] & 0xff) << 16 | (r[at + 3] & 0xff) << 24;
  }

  static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
    long end = System.currentTimeMillis() + seconds * 1000L;
    // Polls every 20 ms and fails with an AssertionError once the time is up.
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + seconds + " s");
      Thread.sleep(20);
    }
  }

  boolean ended() {
    return !host.isAlive();
  }

  /** Ends the MIDlet as its exit does (exitGame), so the next Phone starts a fresh one. */
  @Override
  protected void after() {
    try {
      stop();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private void stop() throws Exception {
    if (host.isAlive()) {
      // exitGame is called only while the host is running; the join is bounded to 5 s either way.
      Method exit = game.getDeclaredMethod("exitGame");
      exit.setAccessible(true);
      exit.invoke(null);
    }
    host.join(5000);
    // a game thread still waiting for a paint that no longer comes is let go
    Field pending = field("repaintPending");
    long end = System.currentTimeMillis() + 5000;
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      // The flag is cleared again on each pass, in case the thread sets it again, until the thread
      // ends or 5 s pass in all.
      while (t.getName().startsWith("MIDletThread") && t.isAlive() && System.currentTimeMillis() < end) {
        pending.set(null, false);
        t.join(50);
      }
    }
  }
}
