/*
 * Plays the game MIDlet through the Phone rule, which starts a fresh emulator run for each test,
 * presses keys on its display and reads BusinessGame's static fields by reflection. Each test
 * walks one job from the title, gameState 3: the menus, name entry, building and hiring, the
 * passing days, saving and loading. Salon numbers are checked by saving through the pause menu and
 * reading little-endian ints from the "game" record: money at 0, customers at 4, fans at 20 and
 * day at 114, with the difficulty as a byte at 74.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** One test for each job of the game, each from a fresh start of the MIDlet. */
public class JobsTest {
  /**
   * A new Phone for each test method, so every test begins on the title once before() has seen
   * state 3, and after() ends the MIDlet.
   */
  @Rule
  public final Phone phone = new Phone();

  /**
   * The same static cursor serves the title and the pause menu, as resumeFromLastPauseItem shows.
   */
  private int cursor() {
    return (Integer) phone.get("menuCursor");
  }

  @Test
  public void startShowsLogoLoadingThenTitleOnStartGame() throws Exception {
    assertEquals(3, phone.state());
    assertEquals(0, cursor());
  }

  @Test
  public void titleMenuCyclesWithWrapAround() throws Exception {
    int[] seen = new int[6];
    for (int i = 0; i < 6; i++) {
      phone.press(Phone.DOWN);
      seen[i] = cursor();
    }
    // Six DOWNs from 0 give 1, 2, 3, 4, 0, 1, so the title menu has five items and wraps from 4
    // back to 0.
    assertArrayEquals(new int[] {1, 2, 3, 4, 0, 1}, seen);
    // The cursor is at 1: UP takes it to 0, and LEFT, acting like UP, wraps it to 4.
    phone.press(Phone.UP, Phone.LEFT);
    assertEquals(4, cursor());
    // RIGHT acts like DOWN and wraps 4 to 0.
    phone.press(Phone.RIGHT);
    assertEquals(0, cursor());
  }

  @Test
  public void gameInfoScrollsAndReturnsToTitle() throws Exception {
    // Item 2 opens the info screen, state 17.
    phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.await(() -> phone.state() == 17, 5);
    assertEquals("游戏信息", phone.get("statusText"));
    assertTrue(phone.text().startsWith("经营着自己的发廊"));
    phone.press(Phone.DOWN);
    // menuScroll is polled until it moves; UP must bring it back to 0 before the right soft key
    // returns to the title.
    Phone.await(() -> (Integer) phone.get("menuScroll") == 1, 5);
    phone.press(Phone.UP);
    Phone.await(() -> (Integer) phone.get("menuScroll") == 0, 5);
    phone.press(Phone.RIGHT_SOFT);
    Phone.await(() -> phone.state() == 3, 5);
  }

  @Test
  public void soundItemTogglesOffAndOn() throws Exception {
    // Two UPs wrap 0 to 4 and then to 3, the sound item.
    phone.press(Phone.UP, Phone.UP);
    assertEquals(3, cursor());
    phone.press(Phone.FIRE);
    // Each toggle rewrites the item's label in mainMenuItems, which reads 关 after the first press.
    Phone.await(() -> "音效:关".equals(((String[]) phone.get("mainMenuItems"))[3]), 5);
    phone.press(Phone.FIRE);
    Phone.await(() -> "音效:开".equals(((String[]) phone.get("mainMenuItems"))[3]), 5);
  }

  @Test
  public void newGameOnTwoDifficulties() throws Exception {
    phone.press(Phone.FIRE);
    Phone.await(() -> phone.state() == 21, 5);
    phone.press(Phone.FIRE);
    // An OK with an empty name must leave the game in state 11; the sleep gives any wrong move
    // time to show.
    phone.answerName("", "okCommand");
    Thread.sleep(300);
    assertEquals("OK with an empty name does nothing", 11, phone.state());
    phone.answerName("", "backCommand");
    Phone.await(() -> phone.state() == 21, 5);
    phone.press(Phone.FIRE);
    phone.answerName("Ann", "okCommand");
    Phone.await(() -> phone.state() == 16, 5);
    // The intro names this difficulty's goal and greets the player by the given name.
    assertTrue(phone.text().contains("20000G"));
    assertTrue(phone.text().contains("Ann老板"));
    phone.press(Phone.RIGHT_SOFT);
    Phone.await(() -> phone.state() == 40, 5);
    // Easy starts with 5000 money, 100 customers, 6000 fans and day 0.
    byte[] easy = phone.save();
    assertArrayEquals(new int[] {5000, 100, 6000, 0}, new int[] {
        Phone.intAt(easy, 0), Phone.intAt(easy, 4), Phone.intAt(easy, 20), Phone.intAt(easy, 114)});

    // save() leaves its popup open, and this closes it before the pause menu opens again.
    phone.popup(5);
    phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);   // pause menu, 结束游戏
    Phone.await(() -> phone.state() == 3, 5);
    phone.press(Phone.FIRE);
    Phone.await(() -> phone.state() == 21, 5);
    // Two DOWNs choose the third difficulty, whose goal is 30000G; money starts at 1000 and byte
    // 74 holds index 2.
    phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    phone.answerName("Bo", "okCommand");
    Phone.await(() -> phone.state() == 16, 5);
    assertTrue(phone.text().contains("30000G"));
    phone.press(Phone.RIGHT_SOFT);
    byte[] hard = phone.save();
    assertEquals(1000, Phone.intAt(hard, 0));
    assertEquals(2, hard[74]);
  }

  @Test
  public void salonPassesAboutADayASecond() throws Exception {
    // The panel's place is read on the title, before any salon is shown.
    Object[] panel = {phone.get("panelX"), phone.get("panelY")};
    phone.load(Phone.saveOf(2000, 100, 6000, 0, 3));
    Thread.sleep(3000);
    assertArrayEquals("the salon's paint leaves the panel where the screen put it",
        panel, new Object[] {phone.get("panelX"), phone.get("panelY")});
    // The day was 3 when loaded, and the bounds of 1 to 4 days allow for timing around one day a
    // second.
    int days = Phone.intAt(phone.save(), 114) - 3;
    assertTrue("days passed in 3 s: " + days, days >= 1 && days <= 4);
  }

  @Test
  public void buyingBuildsAndHiresForTheirPrice() throws Exception {
    phone.load(Phone.saveOf(3000, 100, 6000, 0, 1));
    // subState tracks the salon menu's level: 10 here, 15 two levels deep, and 11 after going back
    // one.
    phone.press(Phone.DOWN);                        // 购买
    assertEquals(10, phone.get("subState"));
    phone.press(Phone.FIRE, Phone.FIRE);            // 发廊设备, 洗发区
    assertEquals(15, phone.get("subState"));
    phone.press(Phone.RIGHT_SOFT);                  // back a level
    assertEquals(11, phone.get("subState"));
    // subState 23 asks for confirmation, and FIRE builds: 3000 - 1500 = 1500, and byte 49 is set,
    // since the building flags start at 48 and this item is index 1.
    phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE); // 洗发区, 洗头床 (1500 G)
    assertEquals(23, phone.get("subState"));
    phone.press(Phone.FIRE);
    assertEquals("完成建造!", phone.popup(5));
    byte[] built = phone.save();
    assertEquals(1500, Phone.intAt(built, 0));
    assertEquals(1, built[48 + 1]);

    phone.popup(5);
    // The staff flags start at 65; the guard is index 1, and hiring it for 500 takes 1500 to 1000.
    // The left soft key confirms in subState 21.
    phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE); // 购买, 工作人员
    phone.press(Phone.DOWN, Phone.FIRE);             // 保安 (500 G)
    assertEquals(21, phone.get("subState"));
    phone.press(Phone.LEFT_SOFT);
    assertEquals("完成雇佣!", phone.popup(5));
    byte[] hired = phone.save();
    assertEquals(1000, Phone.intAt(hired, 0));
    assertEquals(1, hired[65 + 1]);
  }

  @Test
  public void dayMovesFansCustomersAndMoney() throws Exception {
    // From day 5 to day 6 with 5033 fans, customers fall by 10 to 90 and fans fall by 34 to 4999.
    // Money gains a tenth of 90, giving 1009.
    phone.load(Phone.saveOf(1000, 100, 5033, 0, 5));
    assertEquals("顾客对发廊有点意见", phone.popup(5));
    byte[] day = phone.save();
    assertArrayEquals(new int[] {1009, 90, 4999, 6}, new int[] {
        Phone.intAt(day, 0), Phone.intAt(day, 4), Phone.intAt(day, 20), Phone.intAt(day, 114)});
  }

  @Test
  public void everyThirtiethDayShowsAnEvent() throws Exception {
    phone.load(Phone.saveOf(2000, 100, 6000, 0, 29));
    String event = phone.popup(5);
    // Any of the game's own eventTexts is accepted, so the test holds whichever event the game's
    // random draw picks.
    assertTrue(event, Arrays.stream((String[]) phone.get("eventTexts")).anyMatch(event::contains));
    assertEquals(30, Phone.intAt(phone.save(), 114));
  }

  /** Resumes from the pause menu with its cursor on 结束游戏, past the title menu's last item. */
  private void resumeFromLastPauseItem() throws Exception {
    // The right soft key resumes without acting on the item, so the value 5 stays for backOnTitle
    // to see reset.
    phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.RIGHT_SOFT);
    assertEquals(5, cursor());
  }

  /** The title is drawn again and its menu opens on 开始游戏. */
  private void backOnTitle() throws Exception {
    // lastState must also be 3, so the title has been drawn again and not only chosen.
    Phone.await(() -> phone.state() == 3 && (Integer) phone.get("lastState") == 3, 5);
    assertEquals(0, cursor());
  }

  @Test
  public void reachingTheGoalWinsBeforeAnEmptyDayBankrupts() throws Exception {
    // With money at 20000 and no customers, the next day shows the goal popup and state 45 rather
    // than bankruptcy.
    phone.load(Phone.saveOf(20000, 0, 3000, 0, 8));
    resumeFromLastPauseItem();
    assertEquals("恭喜您,您的资金已经超过20000G!", phone.popup(5));
    Phone.await(() -> phone.state() == 45, 5);
    phone.press(Phone.FIRE);
    backOnTitle();
  }

  @Test
  public void dayWithNoCustomersBankrupts() throws Exception {
    // Ten customers fall to none the next day, which bankrupts the salon and sends it back to the
    // title.
    phone.load(Phone.saveOf(500, 10, 3000, 0, 8));
    resumeFromLastPauseItem();
    assertEquals("很遗憾,由于没有人光顾你的发廊,您破产了!", phone.popup(5));
    backOnTitle();
  }

  @Test
  public void pauseMenuItems() throws Exception {
    phone.load(Phone.saveOf(3000, 100, 6000, 1, 2));
    phone.press(Phone.LEFT_SOFT);
    assertEquals(22, phone.state());
    phone.press(Phone.RIGHT_SOFT);
    Phone.await(() -> phone.state() == 40, 5);
    phone.press(Phone.LEFT_SOFT, Phone.FIRE);        // 返回游戏
    Phone.await(() -> phone.state() == 40, 5);
    phone.save();
    assertEquals("保存进度成功", phone.popup(5));
    // The "game" store's manager is swapped by reflection for one that reports no free space, so
    // the next save fails. The old manager is then put back so later saves work.
    Field manager = RecordStoreImpl.class.getDeclaredField("recordStoreManager");
    manager.setAccessible(true);
    RecordStore game = RecordStore.openRecordStore("game", true);
    Object had = manager.get(game);
    manager.set(game, new MemoryRecordStoreManager() {
      @Override
      public int getSizeAvailable(RecordStoreImpl store) {
        return 0;   // the phone's storage is full
      }
    });
    phone.save();
    assertEquals("保存进度失败", phone.popup(5));
    manager.set(game, had);

    // Loading from the pause menu replaces the running salon, so money 7777 and day 12 come back
    // from the record.
    phone.reload(Phone.saveOf(7777, 120, 6500, 1, 12));
    byte[] loaded = phone.save();
    assertEquals(7777, Phone.intAt(loaded, 0));
    assertEquals(12, Phone.intAt(loaded, 114));
    phone.popup(5);

    // From the first item, three UPs reach the sound item, whose toggle turns musicOn off.
    phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE); // 音效
    assertEquals(false, phone.get("musicOn"));
    phone.press(Phone.DOWN, Phone.FIRE);             // 游戏信息
    Phone.await(() -> phone.state() == 17, 5);
    // An info screen opened from the pause menu returns to the pause menu, state 22, and not to
    // the title.
    phone.press(Phone.RIGHT_SOFT);
    Phone.await(() -> phone.state() == 22, 5);
    phone.press(Phone.DOWN, Phone.FIRE);             // 结束游戏
    Phone.await(() -> phone.state() == 3, 5);
  }

  @Test
  public void loadFromTitle() throws Exception {
    // A fresh start has no game record, so loading shows the no-save text and the game then
    // returns to the title by itself.
    phone.press(Phone.DOWN, Phone.FIRE);
    assertEquals("没有进度", phone.text());
    Phone.await(() -> phone.state() == 3, 5);
    phone.load(Phone.saveOf(4321, 130, 6100, 2, 40));
    byte[] loaded = phone.save();
    assertEquals(4321, Phone.intAt(loaded, 0));
    assertEquals(2, loaded[74]);
  }

  @Test
  public void recordsHoldNameAndSavedSalon() throws Exception {
    phone.newGame(0, "Kim");
    byte[] para = Phone.record("para");
    // The settings record is 60 bytes, with the name in UTF-16LE at 10 (three chars in six bytes)
    // and a zero byte after it. The game record is 118 bytes, with the name at 90.
    assertEquals(60, para.length);
    assertEquals("Kim", new String(para, 10, 6, StandardCharsets.UTF_16LE));
    assertEquals(0, para[16]);
    byte[] game = phone.save();
    assertEquals(118, game.length);
    assertEquals("Kim", new String(game, 90, 6, StandardCharsets.UTF_16LE));

    // A value is put at offset 1 and the record is rewritten. The restart keeps the stores, and
    // toggling sound rewrites the settings, which must still match byte for byte.
    Phone.putInt(para, 1, 1234);                     // a score
    Phone.write("para", para);
    phone.restart();
    phone.press(Phone.UP, Phone.UP, Phone.FIRE);     // 音效 saves the settings again
    assertArrayEquals("a new start keeps the stored name and score", para, Phone.record("para"));
  }

  @Test
  public void exitEndsTheMidlet() throws Exception {
    // UP from 0 wraps to 4, the exit item; the host thread ending shows that the MIDlet has
    // stopped.
    phone.press(Phone.UP, Phone.FIRE);
    Phone.await(phone::ended, 5);
  }
}
