/*
 * One emulated session serves the class. Setup starts a new game, walks into monster 2 and keeps
 * the contact tile, and tests run in name order. a0 to c2 share the live battle, and each leaves
 * enemy fields for the next. The m tests pause the fight, then replay rolls on detached sprites:
 * each seeds GameState.rng, computes the expected figure with rollDamage, reseeds, and calls the
 * real rule. Test code touches game objects only inside synchronized (c.lock), so no write lands
 * mid-tick.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J12: a battle with map 0's record-2 monster (level 1, drops item 301), entered by walking into it.
 * a0 walks, a-c2 play the job through keys; m1-m6 check the battle rules on fresh sprites while the
 * 状态 panel pauses the fight (so nothing else draws from GameState.rng); z wins the fight.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J12BattleTest {
	private static Emulator emu;
	private static Play d;
	private static GameCanvas c;
	private static int contactCol, contactRow;

	@BeforeClass
	public static void start() throws Exception {
		d = Play.start();
		emu = d.emu;
		c = d.c;
		d.newGame();
		synchronized (c.lock) { c.player.slots[5] = 1; } // 自由录 page 2 holds move 1 (5 frames, range 90)
		d.walkIntoMonster(2);
		// z later requires the final tile to be within one step of this one.
		synchronized (c.lock) { contactCol = d.lastCol; contactRow = d.lastRow; }
	}

	@AfterClass
	public static void stop() throws Exception { if (emu != null) emu.stop(); }

	private static GameState enemy() { return c.enemies[0]; }

	private static boolean hasNumber(GameState s, int value) {
		// The value sits in the upper 16 bits; negative entries are skipped, so 37 matches any
		// entry 37 << 16 | low bits.
		for (int n : s.damageNumbers) if (n >= 0 && n >> 16 == value) return true;
		return false;
	}

	@Test
	public void a0_playerWalksBothWaysInBattle() throws Exception {
		int x0, x1, x2; // from where the battle put the player (x 30)
		try {
			synchronized (c.lock) {
				enemy().action = 2;
				enemy().frame = -100; // the enemy holds still for 100 ticks
				x0 = c.player.posX;
			}
			// At 100 ms per tick, 800 ms gives about eight ticks of held input.
			emu.hold(Emulator.RIGHT, 800);
			x1 = c.player.posX;
			// The enemy is moved 20 px ahead so it is close and LEFT has to mean backing away.
			synchronized (c.lock) { enemy().posX = c.player.posX + 20; }
			emu.hold(Emulator.LEFT, 800);
			x2 = c.player.posX;
		} finally {
			// This also runs when a hold throws, so later tests always find the enemy moving again
			// from x 160.
			synchronized (c.lock) { enemy().frame = 0; enemy().posX = 160; }
		}
		assertTrue("RIGHT walks toward a far enemy: " + x0 + " -> " + x1, x1 >= x0 + 12);
		assertTrue("LEFT backs away from a close enemy: " + x1 + " -> " + x2, x2 <= x1 - 8);
	}

	@Test
	public void a_fireKeyPlaysTheCurrentPageComboAndHitsInRange() throws Exception {
		assertEquals(2, GameCanvas.fightIndex);
		// 230 holds only if a0 left the enemy undamaged.
		assertEquals(230, enemy().hp);
		emu.press('3'); // 3 turns to the next non-empty 自由录 page
		// Slot base 5 is the page where setup placed move 1.
		assertEquals(5, c.player.slotBase);
		emu.press(Emulator.FIRE);
		emu.waitFor(2000, "combo path built", () -> c.player.action == 2 && c.player.pathSteps != null);
		synchronized (c.lock) { assertEquals("move 1 has 5 frames", 5, c.player.pathSteps.length); }
		// hitEnemy returns the hp the enemy lost, and that amount must appear as a damage number.
		int lost = d.hitEnemy(GameState.attackRange[1]);
		synchronized (c.lock) { assertTrue("damage number shown", hasNumber(enemy(), lost)); }
	}

	@Test
	public void b_zeroCastsTheQiArtOnlyWithEnergy() throws Exception {
		// The combo from the previous test has to finish first.
		emu.waitFor(5000, "player idle", () -> c.player.action == 0);
		synchronized (c.lock) { c.player.energy = 0; }
		emu.press('0');
		// press returns only after the event thread has handled the key, so the action can be read
		// at once.
		assertNotEquals("no cast below 200 energy", 3, c.player.action);
		int before = 0;
		// before is taken on the attempt that finally casts, so the hp drop is measured from that
		// cast alone.
		for (int i = 0; i < 5 && c.player.action != 3; i++) { // a hit may stagger the player: try again
			emu.waitFor(5000, "player idle", () -> c.player.action == 0);
			synchronized (c.lock) { c.player.energy = 200; before = enemy().hp; }
			emu.press('0');
		}
		assertEquals(3, c.player.action);
		emu.waitFor(8000, "cast finished", () -> c.player.action != 3);
		synchronized (c.lock) {
			assertTrue("the art hit the enemy", enemy().hp < before);
			assertTrue(hasNumber(enemy(), before - enemy().hp));
			assertTrue("200 energy spent", c.player.energy < 200);
			assertEquals("the art gains a level", 1, c.player.abilities[0].level);
		}
	}

	@Test
	public void c_enemyComesAndHitsThePlayer() throws Exception {
		int start;
		synchronized (c.lock) { c.player.hp = start = c.player.maxHp(0); }
		// The long wait leaves the enemy time to walk over before it hits.
		emu.waitFor(30000, "an enemy hit", () -> c.player.hp < start);
		synchronized (c.lock) { assertTrue("damage number on the player", hasNumber(c.player, start - c.player.hp)); }
	}

	@Test
	public void c2_enemyShootsFromMidRange() throws Exception {
		int before, gap;
		emu.waitFor(5000, "player idle", () -> c.player.action == 0);
		synchronized (c.lock) {
			c.player.hp = before = c.player.maxHp(0);
			enemy().posX = c.player.posX + 90; // beyond melee reach (65)
			// -10 is the value the test treats as no shot out; it expects the same value again
			// once the shot is spent.
			enemy().followerX = -10;
			// Per m6's legend the arguments are hpStatus 1, row 8, roll 0, with the equip flag
			// true; m6 shows the same row without the flag gives no shot.
			Play.call(c, "setAttack", 1, 8, 0, enemy(), true); // the attack band with a shot free: shoot
			assertTrue(enemy().firesFollower);
		}
		emu.waitFor(3000, "shot fired", () -> enemy().followerX >= 0);
		synchronized (c.lock) { gap = enemy().posX - c.player.posX; }
		emu.waitFor(5000, "shot hits", () -> {
			// The lambda runs under the lock on every 5 ms poll, so resetting action and frame
			// each time keeps the enemy frozen.
			enemy().action = 2; // the enemy holds where it stands (its hold count never reaches 4)
			enemy().frame = 1;
			return c.player.hp < before;
		});
		synchronized (c.lock) {
			assertEquals("shot spent", -10, enemy().followerX);
			// An unchanged gap shows the damage came from the shot and not from a melee step.
			assertEquals("enemy stayed away", gap, enemy().posX - c.player.posX);
			enemy().frame = 4;
		}
	}

	/** Pauses the fight behind the 状态 panel (right soft menu in battle). */
	private static void pauseFight() throws Exception {
		// Once open, the panel stays up across the m tests, so only the first of them has to open
		// it.
		if (GameCanvas.state == 4) return;
		emu.waitFor(5000, "player idle", () -> c.player.action == 0 && GameCanvas.state == 30);
		d.screen(Emulator.SOFT_RIGHT, "\u72b6\u6001");
	}

	private static GameState player(int level) {
		// A fresh level-n player at full hp, detached from the live fight.
		GameState p = new GameState(0, 9001, c.map, null, true, level, c);
		p.hp = p.maxHp(0);
		return p;
	}

	private static GameState monster(int kind, int level) {
		GameState m = new GameState(kind, 9002, c.map, null, false, 0, c);
		// The level lives in the upper 16 bits of levelWord.
		m.levelWord = level << 16;
		m.hp = m.maxHp(kind);
		m.posX = 100;
		return m;
	}

	@Test
	public void m1_comboLinksRaiseDamageAndTheFifthSlotFinishes() throws Exception {
		pauseFight();
		synchronized (c.lock) {
			GameState p = player(1), m = monster(2, 1);
			int[] chain = { 0, 4, 8, 12, 16 }; // each move one group (id / 4) up: +20% per link
			System.arraycopy(chain, 0, p.slots, 0, 5);
			int hp = m.hp;
			for (int i = 0; i < 5; i++) {
				GameState.rng.setSeed(40 + i);
				int base = p.rollDamage(chain[i], -1, 0, 0);
				int expected = (base * (i == 0 ? 100 : 120) / 100 - m.damageReduction(2)) * (i == 4 ? 110 : 100) / 100;
				// Reseeding makes attackUnit draw the same numbers rollDamage just did, e.g. base
				// 50 and reduction 5 at slot 4: (60 - 5) × 110 / 100 = 60.
				GameState.rng.setSeed(40 + i);
				assertEquals("slot " + i, expected, p.attackUnit(m, 0, i));
				hp -= expected;
				// attackUnit subtracts from m.hp itself, so the expected hp falls cumulatively
				// across the five slots.
				assertEquals(hp, m.hp);
			}
			GameState.rng.setSeed(9);
			int base = p.rollDamage(3, -1, 0, 0);
			p.slots[5] = 1;
			p.slots[6] = 3; // id % 4 rises by 2: 15% + 10% × (4 - 3)
			GameState.rng.setSeed(9);
			// The second argument is subtracted after the 125% bonus: base 40 gives 50 - 7 = 43.
			assertEquals(base * 125 / 100 - 7, p.calcDamage(3, 7, 0, 6));
		}
	}

	@Test
	public void m2_statusLevelGapReviveAndPoison() throws Exception {
		pauseFight();
		synchronized (c.lock) {
			GameState p = player(5), m = monster(2, 1);
			m.statusFlags = 0x20; // sick attacker: -20%
			GameState.rng.setSeed(3);
			int base = m.rollDamage(-1, -1, 2, 0);
			GameState.rng.setSeed(3);
			int dmg = m.attackUnit(p, 2, 0);
			// With base 60 and reduction 10: 50 × 80 / 100 = 40, then 40 × 80 / 100 = 32, never
			// below 1.
			assertEquals("sick -20%, then 4 levels up: -20%", Math.max(1, (base - p.damageReduction(0)) * 80 / 100 * 80 / 100), dmg);

			m.statusFlags = 0;
			m.attackStat = 2; // poisons one hit in four
			// The first draw is skipped and the second must be a multiple of 4; negative values
			// such as -8 also qualify.
			long seed = seedWhere(r -> { r.nextInt(); return r.nextInt() % 4 == 0; });
			GameState.rng.setSeed(seed);
			m.attackUnit(p, 2, 0);
			assertEquals("中毒 set", 0x10, p.statusFlags & 0x10);
			p.hp = 300;
			p.act(p, 10, null, c);
			assertEquals("poison takes 1% of max on the tenth step", 300 - p.maxHp(0) / 100, p.hp);
			// At exactly 30% of max the next step leaves hp unchanged.
			p.hp = p.maxHp(0) * 30 / 100;
			p.act(p, 0, null, c);
			assertEquals("not below 30%", p.maxHp(0) * 30 / 100, p.hp);

			// Item id 212 in the upper half, count 1 in the lower, the same packing as inventory
			// entries.
			p.equipment[2] = 212 << 16 | 1; // 还魂符: revives once
			p.hp = 1;
			m.attackUnit(p, 2, 0);
			assertEquals(p.maxHp(0), p.hp);
			assertEquals("charm spent", 0, p.equipment[2]);
			assertTrue("still standing", p.action >= 0);
		}
	}

	@Test
	public void m3_qiArtHitFollowsTheBadgeAndKnocksBack() throws Exception {
		pauseFight();
		synchronized (c.lock) {
			GameState p = player(1);
			p.energy = 200;
			int[] badgeBonus = { 0, 0, 0, 50, -50 }; // art 0 is strong against badge 3, weak against badge 4
			for (int badge = 0; badge < 5; badge++) {
				// A new monster each round, so hp starts at maxHp(1) and x at 100.
				GameState m = monster(1, 3);
				m.badgeIndex = badge;
				GameState.rng.setSeed(11);
				int base = p.rollDamage(0, 0, 0, 200);
				GameState.rng.setSeed(11);
				p.addEffectAt(0, m, c);
				// With base 80, badge 3 gives 120 and badge 4 gives 40.
				int expected = base * (100 + badgeBonus[badge]) / 100;
				assertEquals("badge " + badge, m.maxHp(1) - expected, m.hp);
				assertTrue(hasNumber(m, expected));
				assertEquals("knocked back 16 px", 116, m.posX);
			}
			// Five rounds, one hit each, so the level goes from 0 to 5.
			assertEquals("the art levels up once per hit", 5, p.abilities[0].level);
		}
	}

	@Test
	public void m4_experienceRaisesTheLevelAndRefillsHp() throws Exception {
		pauseFight();
		synchronized (c.lock) {
			GameState p = player(1);
			p.hp = 10;
			p.statusFlags = 0x10;
			p.gainExperience(new GameState[] { monster(1, 3) }); // 3×3+1 = 10 exp, +60% for 2 levels up = 16
			assertTrue(p.messageLog, p.messageLog.contains("\u7ecf\u9a8c:16"));
			// 16 exp makes level 2 with 8 left, so the step from level 1 costs 8.
			assertEquals("level 2, 16 - 8 left", 2 << 16 | 8, p.levelWord);
			assertEquals("attack cost 3×4", 2 << 16 | 4, p.attackStat);
			assertEquals("defense cost 1×4", 2 << 16 | 12, p.defenseStat);
			assertEquals("agility cost 2×4", 2 << 16 | 8, p.agilityStat);
			assertEquals("hp refilled to the new maximum", 180, p.hp);
			assertEquals("level-up clears status", 0, p.statusFlags);
			assertEquals("level-up ring", 17, p.pulseFrame);
		}
	}

	@Test
	public void m5_rewardsAddUpPerFoeWithLevelGapsAndDrops() throws Exception {
		pauseFight();
		synchronized (c.lock) {
			GameState p = player(5);
			GameState a = monster(1, 3), b = monster(2, 8), n = monster(3, 1);
			b.defenseStat = 1;   // drops item 301
			n.defenseStat = 100; // never drops
			// An even first draw, a nonzero second draw, and a third that is not a multiple of
			// 100.
			long seed = seedWhere(r -> Math.abs(r.nextInt()) % 2 == 0 && r.nextInt() != 0 && r.nextInt() % 100 != 0);
			GameState.rng.setSeed(seed);
			Play.call(p, "distributeReward", (Object) new GameState[] { a, b, n });
			// 12 × 80 / 100 = 9, 27 × 175 / 100 = 47 and 6 × 60 / 100 = 3, all truncated, plus the
			// starting 300.
			assertEquals("12×80% + 27×175% + 6×60%", 300 + 9 + 47 + 3, p.gold);
			int drops = 0;
			// Any other item with id 300 or above adds 1000, so the sum is 1 only for exactly one
			// 301 and nothing else.
			for (int e : p.inventory) if (e >> 16 >= 300) drops += e >> 16 == 301 ? e & 0xFFFF : 1000;
			assertEquals("one 301, nothing for the 100 foe", 1, drops);
			assertTrue(p.messageLog, p.messageLog.contains("\u91d1\u94b1:59"));
		}
	}

	@Test
	public void m6_enemyMoveTable() throws Exception {
		pauseFight();
		synchronized (c.lock) {
			GameState m = monster(2, 1);
			int[][] cases = { // hpStatus, row, roll, isEquip(0/1), followerX → action, direction, firesFollower(0/1)
					{ 0, 0, 69, 0, -10, 0, -3, 0 }, { 0, 0, 70, 0, -10, 2, -3, 0 }, { 1, 0, 45, 0, -10, 0, -4, 0 },
					{ 1, 0, 50, 0, -10, 2, -3, 0 }, { 1, 0, 60, 0, -10, 1, -3, 0 }, { 1, 0, 60, 1, -10, 1, -3, 1 },
					{ 1, 0, 60, 1, 40, 2, -3, 0 }, { 1, 8, 0, 0, -10, 1, -3, 0 } };
			for (int[] k : cases) {
				// Each case starts from the same reset fields, so a result reflects setAttack
				// alone. Rolls 69 and 70 straddle the hpStatus-0 split between actions 0 and 2.
				// The equip flag turns a plain attack into a shot only while followerX is -10.
				m.action = -5; m.direction = 0; m.firesFollower = false; m.followerX = k[4];
				Play.call(c, "setAttack", k[0], k[1], k[2], m, k[3] == 1);
				String at = java.util.Arrays.toString(k);
				assertEquals(at, k[5], m.action);
				assertEquals(at, k[6], m.direction);
				assertEquals(at, k[7] == 1, m.firesFollower);
			}
			// pickAttack: a far enemy never backs off; up close it backs off more against a healthier player.
			int savedHp = c.player.hp, savedX = c.player.posX;
			// The player at 30 gives gaps of 220 and 30 for the two enemy positions.
			c.player.posX = 30;
			int[] retreats = new int[3];
			int[][] setups = { { 250, 100 }, { 60, 100 }, { 60, 20 } }; // enemy x, player hp (of 100)
			for (int s = 0; s < 3; s++) {
				for (int i = 0; i < 2000; i++) {
					m.posX = setups[s][0]; m.hp = m.maxHp(2) / 2; c.player.hp = setups[s][1] * c.player.maxHp(0) / 100;
					Play.call(c, "pickAttack", m);
					// Only action 0 with direction -4 counts as backing off.
					if (m.action == 0 && m.direction == -4) retreats[s]++;
				}
			}
			c.player.hp = savedHp;
			c.player.posX = savedX;
			assertEquals("far: table 0 has no back-off column", 0, retreats[0]);
			// Out of 2000 picks: over 450 (22.5%) against a full-hp player, under 350 (17.5%)
			// against one at 20%.
			assertTrue(java.util.Arrays.toString(retreats), retreats[1] > 450 && retreats[2] < 350);
		}
	}

	@Test
	public void m7_monsterAttackMovesByEachFrameDeltaOnce() throws Exception {
		pauseFight();
		synchronized (c.lock) {
			int savedX = c.player.posX;
			c.player.posX = 30;
			GameState m = monster(5, 1);
			m.posX = 200;
			m.action = 1;
			m.frame = 0;
			m.moveSteps = new int[] { 0, 1 }; // kind 5 x deltas: 0, 11, -47, then 0, -10, -38
			while (m.action == 1) m.drawAnimation(new Play.TextGraphics());
			c.player.posX = savedX;
			// 200 - 46 = 154: the last delta, -38, is never applied.
			assertEquals("the frames before the last: 0 + 11 - 47 + 0 - 10", 200 - 46, m.posX);
		}
	}

	/** A seed whose first draws satisfy the test, so a rule with a random part gives a known result. */
	static long seedWhere(java.util.function.Predicate<Random> draws) {
		// Tries seeds from 1 upward and never returns if no seed fits.
		for (long s = 1;; s++) if (draws.test(new Random(s))) return s;
	}

	@Test
	public void z_winPaysExpGoldAndDropAndReturnsToTheMapSpot() throws Exception {
		// SOFT_RIGHT again closes the panel left open by the m tests.
		if (GameCanvas.state == 4) emu.press(Emulator.SOFT_RIGHT);
		int exp0, gold0;
		synchronized (c.lock) {
			// With hp at 1, the single hit below ends the fight.
			enemy().hp = 1;
			enemy().frame = 0;
			exp0 = c.player.levelWord & 0xFFFF;
			gold0 = c.player.gold;
		}
		d.hitEnemy(GameState.attackRange[1]);
		emu.waitFor(5000, "back on the map", () -> GameCanvas.state == 3 && !GameCanvas.inBattle);
		assertEquals(0, c.map.mapIndex);
		// The beaten monster blinks out; the reward is paid when it is removed. Seed the shared random
		// so the drop roll (even) and the gold roll (not 0) come out whatever 0-2 draws precede them.
		emu.waitFor(3000, "monster blinking", () -> c.npcs[2] != null && c.npcs[2].action == -11);
		synchronized (c.lock) {
			GameState.rng.setSeed(seedWhere(r -> {
				int[] x = new int[5];
				for (int i = 0; i < 5; i++) x[i] = r.nextInt();
				// For each pair position k of 0 to 2, x[k] must be even and x[k + 1] not a
				// multiple of 100, so the pair holds at whichever offset the rolls start.
				for (int k = 0; k < 3; k++) if (Math.abs(x[k]) % 2 != 0 || x[k + 1] % 100 == 0) return false;
				return true;
			}));
		}
		emu.waitFor(2000, "monster removed", () -> c.npcs[2] == null);
		synchronized (c.lock) {
			// Experience sits in the low 16 bits of levelWord.
			assertEquals("exp of a level-1 foe", exp0 + 4, c.player.levelWord & 0xFFFF);
			assertEquals("gold 3 + 3×1", gold0 + 6, c.player.gold);
			boolean dropped = false;
			for (int e : c.player.inventory) dropped |= e == (301 << 16 | 1);
			assertTrue("item 301 dropped", dropped);
			assertTrue(String.valueOf(d.get("message")), String.valueOf(d.get("message")).contains("\u7ecf\u9a8c:4"));
		}
		emu.waitFor(3000, "walk settled", () -> c.player.frame == 0);
		int col = c.player.posX / 16, row = c.player.posY / 16;
		// A Manhattan distance of at most 1 lets the player stand on the contact tile or next to
		// it.
		assertTrue("back at the contact spot (" + contactCol + "," + contactRow + ") not (" + col + "," + row + ")",
				Math.abs(col - contactCol) + Math.abs(row - contactRow) <= 1);
	}
}
