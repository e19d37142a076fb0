/*
 * Checks the day's arithmetic and the purchase rules, starting from crafted 118-byte records built
 * with Phone.saveOf and loaded into the running salon. dayAfter loads a record, waits for the
 * popup that closes its next day and saves, so each test can compare money, customers, fans and
 * day through numbers. In every case here, fans fall by 34 a day, and on the easiest difficulty
 * money gains a tenth of the day's customers.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;

/** The rules the jobs rest on, each reached from a saved salon loaded into a fresh start. */
public class RulesTest {
  @Rule
  public final Phone phone = new Phone();

  /** Loads the salon, waits for the popup that follows its next day, and saves. */
  private byte[] dayAfter(byte[] save, String popup) throws Exception {
    // On the title the record is loaded from there. Otherwise the previous save's popup is still
    // open, so it is closed and the record is loaded from the pause menu.
    if (phone.state() == 3) {
      phone.load(save);
    } else {
      phone.popup(5);
      phone.reload(save);
    }
    assertEquals(popup, phone.popup(5));
    return phone.save();
  }

  /** Money, customers, fans and day of a saved record. */
  private static int[] numbers(byte[] save) {
    return new int[] {Phone.intAt(save, 0), Phone.intAt(save, 4), Phone.intAt(save, 20), Phone.intAt(save, 114)};
  }

  @Test
  public void incomeIsTenEightOrSixPercentByDifficulty() throws Exception {
    // Each day ends with 90 customers: ten, eight and six percent of 90 are 9, 7.2 and 5.4, which
    // are kept as 9, 7 and 5.
    int[] expected = {1009, 1007, 1005};
    for (int difficulty = 0; difficulty < 3; difficulty++) {
      byte[] day = dayAfter(Phone.saveOf(1000, 100, 5033, difficulty, 4), "顾客对发廊有点意见");
      assertEquals("difficulty " + difficulty, expected[difficulty], Phone.intAt(day, 0));
    }
  }

  @Test
  public void customersCapAtOneFiftyPlusAHundredABuilding() throws Exception {
    byte[] save = Phone.saveOf(1000, 345, 6000, 0, 4);
    save[48] = 1;
    save[48 + 5] = 1;
    // Two buildings set the cap at 150 + 200 = 350, so 345 + 10 stops at 350. Income is 35, and
    // fans drop from 6000 by 34.
    byte[] day = dayAfter(save, "发廊人数已经达到最高，请增加新的设备。");
    assertArrayEquals(new int[] {1035, 350, 5966, 5}, numbers(day));
  }

  @Test
  public void fansBandsMoveCustomersAndBringComments() throws Exception {
    // Near 4000 fans customers fall by 10, as they do near 5000; near 7000 and 9000 they rise to
    // 110, and income is 11.
    assertArrayEquals(new int[] {1009, 90, 3999, 5},
        numbers(dayAfter(Phone.saveOf(1000, 100, 4033, 0, 4), "顾客开始讨厌这个发廊了")));
    byte[] save = Phone.saveOf(1000, 100, 7000, 0, 4);
    save[60] = 1;                                   // a star's last day: +200 fans
    byte[] day = dayAfter(save, "顾客对这个发廊比较满意");
    // 7000 + 200 - 34 = 7166.
    assertArrayEquals(new int[] {1011, 110, 7166, 5}, numbers(day));
    assertEquals("the contract has ended", 0, day[60]);
    save = Phone.saveOf(1000, 100, 9000, 0, 4);
    save[61] = 1;                                   // +300 fans
    // 9000 + 300 - 34 = 9266.
    assertArrayEquals(new int[] {1011, 110, 9266, 5},
        numbers(dayAfter(save, "顾客爱上这个发廊了")));
  }

  @Test
  public void hiredStarReplacesTheOtherAndAddsFansForTenDays() throws Exception {
    byte[] save = Phone.saveOf(3000, 100, 7000, 0, 4);
    // Another star, with five days left, sits in slot 3.
    save[60 + 3] = 5;
    phone.load(save);
    phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // 购买, 明星代言
    assertEquals(12, phone.get("subState"));
    phone.press(Phone.FIRE, Phone.FIRE);             // 罗雪鹃 (500 G), confirm
    assertEquals("完成雇佣!", phone.popup(5));
    assertEquals("顾客对这个发廊比较满意", phone.popup(5));
    byte[] day = phone.save();
    // 3000 - 500 + 11 = 2511, and the hired star's +200 gives 7166 fans.
    assertArrayEquals(new int[] {2511, 110, 7166, 5}, numbers(day));
    // Slot 0 counts its ten days down to 9, and slot 3 is cleared.
    assertArrayEquals(new byte[] {9, 0, 0, 0, 0}, Arrays.copyOfRange(day, 60, 65));
  }

  @Test
  public void firstRunningAdAddsItsCurveAndKeepsAnEmptySalonOpen() throws Exception {
    byte[] save = Phone.saveOf(1000, 10, 4033, 0, 4);
    save[69 + 1] = 14;                              // 200 * (10 - |10 - 14|) / 10 = 120
    save[69 + 3] = 10;
    byte[] day = dayAfter(save, "顾客开始讨厌这个发廊了");
    // Customers fall from 10 to 0, yet no bankruptcy follows. Money gains a tenth of the ad's 120,
    // and the ad's counter drops from 14 to 13.
    assertArrayEquals(new int[] {1012, 0, 3999, 5}, numbers(day));
    assertArrayEquals(new byte[] {0, 13, 0, 10}, Arrays.copyOfRange(day, 69, 73));

    phone.popup(5);
    // At 300, the leaflets take 1012 to 712; they fill slot 0 with 20 and clear the ad in slot 1.
    phone.press(Phone.DOWN, Phone.UP, Phone.FIRE, Phone.FIRE, Phone.FIRE); // 宣传广告, 发放传单 (300 G)
    assertEquals("人们渐渐知道了这里", phone.popup(5));
    byte[] bought = phone.save();
    assertEquals(712, Phone.intAt(bought, 0));
    assertArrayEquals(new byte[] {20, 0, 0, 0}, Arrays.copyOfRange(bought, 69, 73));
  }

  @Test
  public void thirtiethDayEventChangesMoneyOrSendsStaffAway() throws Exception {
    phone.set("random", fixed(0));                  // 工商局, -10% after the day's income
    // Income of 11 takes 1234 to 1245, and the fine is a tenth of that, 124, leaving 1121.
    byte[] day = dayAfter(Phone.saveOf(1234, 100, 6000, 0, 29), "工商局查出偷税漏税，罚你124G");
    assertArrayEquals(new int[] {1121, 110, 5966, 30}, numbers(day));

    phone.set("random", fixed(10));                 // a hired member leaves
    byte[] save = Phone.saveOf(1000, 100, 6000, 0, 59);
    save[65 + 1] = 1;
    // The guard's staff byte, index 1, is cleared.
    day = dayAfter(save, "保安嫌他的薪水太低了,所以他离开了");
    assertEquals(0, day[65 + 1]);
  }

  private static Random fixed(int value) {
    // Only nextInt is replaced, so every draw the game makes through it returns the same value.
    return new Random() {
      @Override
      public int nextInt() {
        return value;
      }
    };
  }

  @Test
  public void purchasesAreRefusedWhenBuiltHiredOrTooDear() throws Exception {
    byte[] save = Phone.saveOf(600, 100, 6000, 0, 4);
    save[48] = 1;
    save[65] = 1;
    phone.load(save);
    // The first building is already built, the second costs more than the 600 held, and the first
    // staff member is already hired. Each refusal leaves a status text and keeps the menu level at
    // 15.
    phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE); // 购买, 发廊设备, 洗发区, 洗头椅
    assertEquals("已经建造该项目。", phone.get("statusText"));
    phone.press(Phone.DOWN, Phone.FIRE);             // 洗头床, 1500 G
    assertEquals("资金不足", phone.get("statusText"));
    assertEquals(15, phone.get("subState"));
    phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
    assertEquals("已经雇佣该人员。", phone.get("statusText"));
    phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
    // None of the refusals took any money.
    assertEquals(600, Phone.intAt(phone.save(), 0));
  }

  @Test
  public void saveOfAnotherLengthCountsAsNoSave() throws Exception {
    // A 120-byte record is not the 118 bytes of a save, so loading shows the no-save popup.
    Phone.write("game", new byte[120]);
    phone.press(Phone.DOWN, Phone.FIRE);
    assertEquals(18, phone.state());
    assertEquals("没有进度", phone.text());
  }
}
