import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J10: story scripts of /mission.png run their commands (s, set, st, cm, add, ite, move, de, sv, fight) and keep
 * their progress per script in questProgress; finishing script 17 shows the ending (state 9, 结束), then the title.
 * Scripts are queued with setScriptId as gates and NPCs do; map-bound ones after a gate-like map change.
 * Rule: parseCommand splits name(args) lines (CRLF kept by loadScript), with = < > (and >=) as separate args.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J10ScriptTest {
	private static Play g;

	@BeforeClass public static void start() throws Exception { g = Play.start(); }
	@AfterClass public static void stop() throws Exception { if (g != null) g.emu.stop(); }

	@Test
	public void a_parseCommand() throws Exception {
		g.newGame();
		synchronized (g.c.lock) {
			g.set("args", new String[15]);
			g.c.parseCommand("zz(-1,0,0,two words)\r");
			assertEquals("zz", g.get("command"));
			assertEquals(Arrays.asList("-1", "0", "0", "two words", null), Arrays.asList((String[]) g.get("args")).subList(0, 5));
			g.c.resetScript(false);
			g.c.parseCommand("zz(a=1,b<2,c>=3)\r");
			assertEquals("zz", g.get("command"));
			assertEquals(Arrays.asList("a", "=", "1", "b", "<", "2", "c", ">=", "3", null),
					Arrays.asList((String[]) g.get("args")).subList(0, 10));
			g.c.resetScript(true);
			g.c.scriptState = -1;
		}
	}

	@Test
	public void b_itemScriptsKeepTheirProgress() throws Exception {
		run(7); // s, then ite(301,...) without item 301: its line shows and the script stops there
		g.closeDialog();
		g.closeDialog();
		g.idle();
		assertEquals("script 7 waits on its ite line", 1, g.c.questProgress[7]);
		run(3); // s, add(1,301,1,Got item 301), set(0,2,1,1)
		g.closeDialog();
		g.idle();
		assertEquals("added", 1, g.count(301));
		assertEquals("Got item 301", g.get("message"));
		assertEquals("set", "2,1", GameCanvas.taskStates[0] + "," + GameCanvas.taskStates[1]);
		run(7); // resumes at ite: takes item 301, then its last s
		g.closeDialog();
		g.idle();
		assertEquals("ite took it", 0, g.count(301));
		assertEquals(100, g.c.questProgress[7]);
		run(4); // s, st(2), cm(11,0)
		g.closeDialog();
		g.idle();
		assertEquals("st", 2, g.get("tipIndex"));
		assertEquals("cm closes map 11 only", ~(1 << 11), GameCanvas.clearedMask);
	}

	@Test
	public void c_npcScripts() throws Exception {
		g.travel(22, 10, 19, 6); // s, move(4,10,-4,8,10): kind 65 walks right
		g.closeDialog();
		g.idle();
		assertEquals("moved NPC", "8,10", g.npc(65).posX / 16 + "," + g.npc(65).posY / 16);
		g.travel(8, 0, 21, 10); // s, de(5,17): kind 72 leaves
		g.closeDialog();
		g.idle();
		assertNull("removed NPC", g.npc(72));
		assertEquals(-10, g.overlay(5, 17));
		g.travel(21, 0, 19, 11); // s, sv(60,-1,-1): kind 60 hidden
		g.closeDialog();
		g.idle();
		assertEquals("NPC off the map", -16, g.npc(60).posX);
		assertEquals(-10, g.overlay(5, 16));
	}

	@Test
	public void d_fight() throws Exception {
		int from = g.states().size();
		g.travel(18, 10, 0, 2); // s, fight(1,1), s
		g.closeDialog();
		g.emu.waitFor(5000, "battle", () -> GameCanvas.state == 30 && g.c.enemies != null);
		assertEquals("record 1's two enemies", 2, g.c.enemies.length);
		synchronized (g.c.lock) { for (GameState a : g.c.enemies) a.hp = 0; }
		g.closeDialog(); // the line after the fight
		g.idle();
		Play.assertInOrder(g.states().subList(from, g.states().size()), 50, 51, 52, 30, 51, 52, 3, 50, 3);
		assertEquals(100, g.c.questProgress[2]);
	}

	@Test
	public void e_ending() throws Exception {
		run(17); // s, set(4,2), then the ending
		g.closeDialog();
		g.emu.waitFor(3000, "ending", () -> GameCanvas.state == 9);
		assertEquals("\u7ed3\u675f", g.dialog().mode);
		assertNotNull("ending picture", GameCanvas.endImage);
		assertEquals(2, GameCanvas.taskStates[4]);
		g.emu.waitFor(60000, "title after the ending", () -> GameCanvas.state == 7);
		assertNull("world reset", g.c.map);
	}

	private static void run(int script) {
		synchronized (g.c.lock) { g.c.setScriptId(script); }
	}
}
