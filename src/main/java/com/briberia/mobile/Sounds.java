/*
 * Defines the numeric sound ids shared with message data and maps them to raw sound resources.
 */
package com.briberia.mobile;

import com.briberia.zsiros.R;

public class Sounds {
	public static final int CARD_DROP_0 = 0;
	public static final int CARD_DROP_1 = 1;
	public static final int CARD_DROP_2 = 2;
	public static final int CARD_DROP_3 = 3;
	public static final int CARD_DROP_4 = 4;
	public static final int CARD_DROP_5 = 5;
	public static final int CARD_DROP_6 = 6;
	/**
	 * CARD_DROP_RANDOM has no case in getSoundResource, so it maps to -1.
	 */
	public static final int CARD_DROP_RANDOM = 7;
	public static final int CHALLENGE_RECEIVED = 8;
	public static final int CARDS_DEALING_1 = 9;
	public static final int CARDS_DEALING_2 = 10;
	public static final int CARDS_DEALING_3 = 11;
	public static final int CARDS_PUT_ON_TABLE = 12;
	public static final int TABLE = 13;
	public static final int TICK = 14;
	public static final int ERROR = 15;
	public static final int LOSER = 16;
	public static final int WINNER = 17;

	/**
	 * Reuses the parameter to hold the resource id; ids 0 to 6 and 8 to 17 map to a resource,
	 * everything else, including 7 and negatives, yields -1, which callers such as
	 * FcmMessagingService treat as "use a fallback".
	 */
	public static int getSoundResource(int soundId) {

		switch (soundId) {
			case CARD_DROP_0: soundId = R.raw.card0; break;
			case CARD_DROP_1: soundId = R.raw.card1; break;
			case CARD_DROP_2: soundId = R.raw.card2; break;
			case CARD_DROP_3: soundId = R.raw.card3; break;
			case CARD_DROP_4: soundId = R.raw.card4; break;
			case CARD_DROP_5: soundId = R.raw.card5; break;
			case CARD_DROP_6: soundId = R.raw.card6; break;
			case CHALLENGE_RECEIVED: soundId = R.raw.challenge_received; break;
			case CARDS_DEALING_1: soundId = R.raw.cards_dealing_1; break;
			case CARDS_DEALING_2: soundId = R.raw.cards_dealing_2; break;
			case CARDS_DEALING_3: soundId = R.raw.cards_dealing_3; break;
			case CARDS_PUT_ON_TABLE: soundId = R.raw.cards_put_on_table; break;
			case TABLE: soundId = R.raw.table; break;
			case TICK: soundId = R.raw.watch_tick; break;
			case ERROR: soundId = R.raw.error; break;
			case LOSER: soundId = R.raw.loser; break;
			case WINNER: soundId = R.raw.winner; break;


			default: soundId = -1;


		}

		return soundId;
	}
}
