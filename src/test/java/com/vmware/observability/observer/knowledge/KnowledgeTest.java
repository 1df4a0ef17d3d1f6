/*
 * Fills a Knowledge window of three samples against threshold 10 and cutoff 5, lets it roll,
 * resets it, and checks that a cutoff above the threshold is refused.
 */
package com.vmware.observability.observer.knowledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The window rules that Observer and LimitsViolation judge by.
 */
public class KnowledgeTest {

	@Test
	public void judgesAFullWindowByThresholdAndCutoff() throws Exception {
		Knowledge knowledge = new Knowledge(3, 10.0, 5.0);
		assertTrue(knowledge.insert(1.0));
		knowledge.insert(20.0);
		assertFalse(knowledge.isOver());
		knowledge.insert(20.0);
		assertTrue(knowledge.isOver());
		// The window 1, 20, 20 averages 41/3 ≈ 13.67, which is about 36.7 percent over the
		// threshold.
		assertEquals((41.0 / 3 - 10) / 10 * 100, knowledge.getDegradationfactor(), 1e-9);
		knowledge.insert(30.0);
		// The 30 pushes out the 1, leaving 20, 20, 30.
		assertEquals(70.0 / 3, knowledge.average(), 1e-9);

		knowledge.resetData();
		assertFalse(knowledge.insert(4.0));
		assertTrue(knowledge.insert(5.0));
		knowledge.insert(0.0);
		knowledge.insert(0.0);
		assertFalse(knowledge.isOver());
		// With the 4 pushed out, the window holds 5, 0, 0 and averages 5/3, which is under the
		// cutoff.
		assertTrue(knowledge.unwatch());
	}

	@Test(expected = Exception.class)
	public void refusesACutoffAboveTheThreshold() throws Exception {
		new Knowledge(3, 5.0, 10.0);
	}
}
