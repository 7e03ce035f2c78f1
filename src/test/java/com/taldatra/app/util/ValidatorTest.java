/*
 * Runs the Validator checks the edit pages use before a save. A valid point passes first. Each
 * later case breaks one field of a deepCopy, so the shared point stays valid, and must throw
 * HAMPUserException whose parameter and error code name that field and fault. Towns are checked
 * through their key/value tags, and the remaining cases each cover one fault of another type.
 */
package com.taldatra.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taldatra.app.AppTest;
import com.taldatra.hamp.error.HAMPErrorCode;
import com.taldatra.hamp.error.HAMPUserException;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Relation;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.Tag;
import com.taldatra.hamp.type.Track;
import com.taldatra.hamp.type.User;

import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;

/** The checks the edit pages run before a save, with the error code and field they report. */
public class ValidatorTest extends AppTest {

	/**
	 * Unlike Runnable, run may throw checked exceptions, so validator calls fit in a lambda.
	 */
	private interface Check {
		void run() throws Exception;
	}

	@Test
	public void editsAreCheckedAndEachFaultNamesItsField() throws Exception {
		final Point point = new Point().setName("Cedar Spring").setDescription("Piped spring.")
				.setLate6(43893630).setLone6(-121584994).setEleme2(187200).setTags(new HashSet<Tag>())
				.setSelector_ids(new HashSet<>(Collections.singleton(100L)));
		Validator.validatePoint(point);
		// Unsetting the latitude, rather than zeroing it, leaves it absent, which gives
		// DATA_REQUIRED rather than a range fault.
		final Point noLatitude = point.deepCopy();
		noLatitude.unsetLate6();
		assertFault(HAMPErrorCode.DATA_REQUIRED, "Point.late6", () -> Validator.validatePoint(noLatitude));
		assertFault(HAMPErrorCode.DATA_REQUIRED, "Point.name", () -> Validator.validatePoint(point.deepCopy().setName("")));
		// Two letters are too short and the 28 characters below are too long, while the 12 of
		// Cedar Spring pass.
		assertFault(HAMPErrorCode.LEN_TOO_SHORT, "Point.name", () -> Validator.validatePoint(point.deepCopy().setName("ab")));
		assertFault(HAMPErrorCode.LEN_TOO_LONG, "Point.name", () -> Validator.validatePoint(point.deepCopy().setName("Cedar Spring by the old mill")));
		assertFault(HAMPErrorCode.BAD_DATA_FORMAT, "Point.name", () -> Validator.validatePoint(point.deepCopy().setName("Cedar\nSpring")));
		assertFault(HAMPErrorCode.BAD_DATA_FORMAT, "Point.late6", () -> Validator.validatePoint(point.deepCopy().setLate6(90000001)));
		// The reported parameter is Point.elem, not the setter's name.
		assertFault(HAMPErrorCode.BAD_DATA_FORMAT, "Point.elem", () -> Validator.validatePoint(point.deepCopy().setEleme2(900001)));
		// An empty description gives LEN_TOO_SHORT, while an empty name gives DATA_REQUIRED, and
		// so does an empty track description below.
		assertFault(HAMPErrorCode.LEN_TOO_SHORT, "Point.description", () -> Validator.validatePoint(point.deepCopy().setDescription("")));

		// the save compares with what is shown: an unchanged point is no change
		assertTrue(Validator.pointsEqual(point, point.deepCopy()));
		assertFalse(Validator.pointsEqual(point, point.deepCopy().setDescription("Dry in August.")));

		final Relation town = new Relation().setId(1500).setOwner_id(501).setTags(new HashSet<Tag>());
		for (String[] kv : new String[][] {{"name", "Obsidian Flat"}, {"description", "Store and camp."},
				{"late6", "44000000"}, {"lone6", "-121500000"}, {"mappriority", "2"}}) {
			town.addToTags(new Tag().setK(kv[0]).setV(kv[1]));
		}
		// The five tags above are not enough: the size is required, and a sizeMi tag supplies it.
		assertFault(HAMPErrorCode.DATA_REQUIRED, "Town.size", () -> Validator.validateTown(town));
		town.addToTags(new Tag().setK("sizeMi").setV("0.5"));
		Validator.validateTown(town);

		assertFault(HAMPErrorCode.DATA_REQUIRED, "Track.description",
				() -> Validator.validateTrack(new Track().setName("Ridge cutoff").setDescription("")));
		assertFault(HAMPErrorCode.LEN_TOO_SHORT, "Field Report", () -> Validator.validateComment(""));
		assertFault(HAMPErrorCode.BAD_DATA_FORMAT, "Resource.mime",
				() -> Validator.validateResource(new Resource().setMime("image")));
		// A new user must come without an id; an id that is set gives PERMISSION_DENIED.
		assertFault(HAMPErrorCode.PERMISSION_DENIED, "User.id",
				() -> Validator.validateNewUser(new User().setId(7).setDisplayname("Ridge Runner")));
		assertFault(HAMPErrorCode.LEN_TOO_SHORT, "User.displayname",
				() -> Validator.validateNewUser(new User().setDisplayname("R")));
	}

	/**
	 * Passes only when a HAMPUserException is thrown. The AssertionError from fail is not caught
	 * here, and any other exception leaves through the throws clause.
	 */
	private static void assertFault(HAMPErrorCode code, String field, Check check) throws Exception {
		try {
			check.run();
			fail("no fault for " + field);
		} catch (HAMPUserException e) {
			assertEquals(field, e.getParameter());
			assertEquals(code, e.getErrorCode());
		}
	}
}
