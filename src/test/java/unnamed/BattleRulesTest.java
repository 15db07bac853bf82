/*
 * Checks the battle's board rules on one level 0 TaskScreen loaded once for the whole class, with
 * units made by a helper and struck through painted and updated frames. Cell reservation, path
 * search on a separate 5 by 5 UnitAi, the choice of a strike-back target, damage by counter kind
 * and the drop for a kill are each pinned to exact numbers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the battle rests on: cell reservation, path search, damage, death and drops.
public class BattleRulesTest {
	static TaskScreen board;

	@BeforeClass
	public static void loadLevelZero() {
		GameScreen game = Phone.start().game();
		// load spins while game.waiting is true, so clearing it first lets load return here on the
		// test thread without a fire press.
		game.waiting = false;
		board = new TaskScreen(GameScreen.KEY_LEVEL_1, game, 0, (byte) 0, false);
		board.load();
	}

	static BoardUnit unit(int owner, int kind, int col, int row) {
		// Built like TaskScreen.addUnit but with fixed stats, unit level 0 and colour 0 in place
		// of the level's object table, so the damage figures below follow from these values.
		BoardUnit unit = new BoardUnit(board, owner, 0, 100, 10, kind, 3, new byte[] {(byte) col, (byte) row}, 3, 2, owner, 0, 0, 0, 0);
		int[] idle = {0}, acting = {2, 3, 4};
		unit.setAnimationFrames(idle, acting, idle, idle, idle, acting, null, idle, idle, acting, null, idle, idle, acting, null, idle, 0);
		unit.setSpriteIds(1, 1, 1);
		return unit;
	}

	// frames of an on-screen unit as the battle runs them, painted then stepped, up to its strike
	static void strike(BoardUnit attacker, BoardUnit victim) {
		Graphics g = Image.createImage(128, 128).getGraphics();
		attacker.target = victim;
		attacker.setState(3);
		// The attacker strikes on the second frame of the list it was last drawn with, so two
		// paint and update rounds reach the strike.
		for (int i = 0; i < 2; i++) {
			attacker.paint(g);
			attacker.update();
		}
	}

	@Test
	public void canMoveToReservesAnOpenCellForOneUnit() {
		BoardUnit first = unit(0, 4, 9, 2);
		BoardUnit second = unit(0, 4, 9, 3);
		assertTrue(board.canMoveTo((byte) 10, (byte) 2, first));
		assertSame(first, board.getUnit(10, 2));
		assertTrue(board.canMoveTo((byte) 10, (byte) 2, first));
		assertFalse(board.canMoveTo((byte) 10, (byte) 2, second));
		board.clearCell(10, 2);
		assertTrue(board.canMoveTo((byte) 10, (byte) 2, second));
		LevelData level = (LevelData) Phone.field(board, "levelData");
		int blocked = level.cellIndices[0];
		// Cell indices run row by row over level 0's 30 columns, so the remainder and quotient
		// give the column and row of the first blocked cell.
		assertFalse(board.canMoveTo((byte) (blocked % 30), (byte) (blocked / 30), first));
		assertFalse(board.canMoveTo((byte) -1, (byte) 0, first));
		assertNull(board.getUnit(30, 0));
	}

	@Test
	public void buildPathGoesAroundBlockedCellsAndFailsWhenShutIn() {
		UnitAi ai = new UnitAi(board, 5, 5);
		ai.setCells(new int[] {2, 7, 12, 17}, (byte) 1);
		BoardUnit walker = unit(0, 4, 0, 2);
		Vector path = new Vector();
		assertTrue(ai.buildPath(walker, path, new byte[] {4, 2}, (byte) 0));
		byte[] from = walker.position;
		for (int i = 0; i < path.size(); i++) {
			byte[] step = (byte[]) path.elementAt(i);
			assertEquals(0, ai.getCell(step[0], step[1]));
			assertEquals(1, Math.abs(step[0] - from[0]) + Math.abs(step[1] - from[1]));
			from = step;
		}
		assertEquals(5, path.size());
		path.removeAllElements();
		BoardUnit shut = unit(0, 4, 0, 2);
		// Cells 5, 11 and 15 are (0,1), (1,2) and (0,3), every in-grid neighbour of the walker at
		// (0,2), so it has no first step and the path stays empty.
		ai.setCells(new int[] {5, 11, 15}, (byte) 1);
		assertFalse(ai.buildPath(shut, path, new byte[] {4, 2}, (byte) 0));
		assertEquals(0, path.size());
	}

	@Test
	public void aWaitingUnitStrikesBackAtTheFirstChargedChaserOnly() {
		BoardUnit waiter = unit(0, 4, 2, 2);
		BoardUnit first = unit(1, 8, 3, 2), second = unit(1, 8, 2, 4);
		BoardUnit[] chasers = {first, second};
		Graphics g = Image.createImage(128, 128).getGraphics();
		for (int i = 0; i < chasers.length; i++) {
			strike(chasers[i], waiter);
			// frames on until its attack cycle charges it
			for (int k = 0; k < 20 && !chasers[i].isCharged(); k++) {
				chasers[i].paint(g);
				chasers[i].update();
			}
			waiter.addFollower(chasers[i]);
			assertTrue(chasers[i].isCharged());
		}
		waiter.setState(14);
		new UnitAi(board, 5, 5).tryAttack(waiter);
		assertSame(first, waiter.target);
		assertEquals(15, waiter.state);
	}

	@Test
	public void counterKindsHitHarderAndAKillByThePlayerDropsCoins() {
		// Against attack 10, the first counter kind doubles it to 20, the second adds half to make
		// 15, and kind 8 takes the plain 10.
		int[] expected = {20, 15, 10};
		int[] victims = {9, 10, 8};
		for (int i = 0; i < victims.length; i++) {
			BoardUnit victim = unit(1, victims[i], 2, 1);
			strike(unit(0, 4, 1, 1), victim);
			assertEquals(victim.maxHealth - expected[i], victim.health);
		}
		BoardUnit victim = unit(1, 8, 2, 1);
		// Health 5 is below a plain hit of 10, so the strike kills, and a kill by the player's
		// side adds kind 8's drop to the board's drops.
		victim.health = 5;
		strike(unit(0, 4, 1, 1), victim);
		assertTrue(victim.dead);
		assertEquals(11, victim.state);
		assertEquals(40, ((Integer) Phone.field(board, "drops")).intValue());
		assertTrue(victim.takeDamage(1));
		assertEquals(0, victim.health);
	}
}
