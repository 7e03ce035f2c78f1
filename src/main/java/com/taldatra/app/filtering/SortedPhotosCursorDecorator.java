/*
 * Scores every row of the cursor once, in the constructor, and passes the rows' positions sorted
 * by score as FilteredCursorWrapper's map. The rows are not copied, only reordered through the
 * map. A null, closed or empty cursor gives a null map and so no rows.
 */
package com.taldatra.app.filtering;

import android.database.Cursor;

import com.taldatra.app.util.Constants;
import com.taldatra.hamp.type.VoteType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the rows of a photos cursor best first: each helpful or accurate vote counts for a photo,
 * each inaccurate, redundant or spam vote against it, and photos with the same score keep the
 * cursor's order. The votes are the cursor's vote_type_list, joined by the record separator.
 */
public class SortedPhotosCursorDecorator extends FilteredCursorWrapper {

	public SortedPhotosCursorDecorator(Cursor cursor) {
		super(cursor, sortedPositions(cursor));
	}

	private static int[] sortedPositions(Cursor cursor) {
		if (cursor == null || cursor.isClosed() || cursor.getCount() == 0) {
			return null;
		}
		// getColumnIndex gives -1 when the column is missing; every score then stays 0 and the
		// cursor's own order is kept.
		final int colVoteTypes = cursor.getColumnIndex("vote_type_list");
		final int[] scores = new int[cursor.getCount()];
		final List<Integer> positions = new ArrayList<>(cursor.getCount());
		// The whole scan holds the cursor's lock, so it does not run in between other code that
		// locks the same cursor.
		synchronized (cursor) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				final int position = cursor.getPosition();
				positions.add(position);
				if (colVoteTypes >= 0 && !cursor.isNull(colVoteTypes)) {
					for (String voteType : cursor.getString(colVoteTypes).split(Constants.RECORD_SEPARATOR_STRING)) {
						// Example: helpful, helpful and spam votes give 1 + 1 - 1 = 1; a part that
						// is not an integer makes parseInt throw NumberFormatException.
						scores[position] += score(VoteType.findByValue(Integer.parseInt(voteType.trim())));
					}
				}
			}
		}
		// a stable sort, so equal scores stay in cursor order
		Collections.sort(positions, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				// b is compared before a, so higher scores come first: scores 0, 2, -1 give the
				// order 1, 0, 2.
				return Integer.compare(scores[b], scores[a]);
			}
		});
		final int[] ret = new int[positions.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = positions.get(i);
		}
		return ret;
	}

	private static int score(VoteType voteType) {
		if (voteType == VoteType.VOTE_HELPFUL || voteType == VoteType.VOTE_ACCURATE) {
			return 1;
		} else if (voteType == VoteType.VOTE_INACCURATE || voteType == VoteType.VOTE_REDUNDANT
				|| voteType == VoteType.VOTE_SPAM) {
			return -1;
		}
		// Any other vote type counts 0.
		return 0;
	}
}
