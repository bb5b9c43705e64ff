import static org.junit.Assert.*;

import org.junit.Test;

/** The rules under the jobs that JobsTest does not reach on its way. */
public class RulesTest extends Phone {

	@Test
	public void cheatsMatchTheLastFiveKeysTypedWhilePaused() {
		newGame();
		type("2850*"); // while playing: no cheat
		key(OPTIONS);
		back();
		type("2850#");
		sleep(300);
		assertEquals(5, state().lives);
		type("2850*"); // after other keys
		until("lives", 9);
	}

	@Test
	public void killingTheBossEndsTheLevelAndAddsTheTimeBonus() {
		newGame();
		warp();
		hold(RIGHT, "x", 90); // off the hazard, beside the ladder
		until("y", 45);
		hold(UP, "y", 27);
		hold(RIGHT, "x", 105); // onto the block beside the boss
		until("y", 30);
		State s = hold(HIT, "monsterHealth", 0);
		assertEquals(5, s.health);
		sleep(300);
		s = state();
		assertEquals(s.time, s.score);
		assertEquals(JobsTest.FINALE, pixel(88, 110));
	}

	@Test
	public void aBossKilledByTouchAlsoEndsTheLevel() throws Exception {
		State s = newGame();
		load(s, new int[] { 3, s.x, s.y, 0, 0, 1, 2 });
		key(LEFT);
		sleep(300);
		s = state();
		assertEquals(s.time, s.score);
		assertEquals(JobsTest.FINALE, pixel(88, 110));
		for (int i = 0; i < 100 && !menuShown(); i++) { // keys take the closing screens on
			key(HIT);
			sleep(300);
		}
	}
}
