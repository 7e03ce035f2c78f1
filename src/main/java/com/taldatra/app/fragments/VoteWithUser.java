/*
 * Holds a user's id and display name together with that user's Vote; the three final fields are
 * set once in the constructor and only read afterwards.
 */
package com.taldatra.app.fragments;

import com.taldatra.hamp.type.Vote;

public class VoteWithUser {

  private final long user_id;
  private final String displayname;
  private final Vote vote;

  public VoteWithUser(
      final long userId,
      final String displayname,
      final Vote vote) {
    this.user_id = userId;
    this.displayname = displayname;
    this.vote = vote;
  }

  public long getUser_id() {
    return user_id;
  }

  public String getDisplayname() {
    return displayname;
  }

  public Vote getVote() {
    return vote;
  }
}
