package com.belberex.hp.view.sortlistview;

import java.util.Comparator;

/**
 * Orders rows by their sort letter, A to Z with "#" last, and by the spelling of the name within
 * one letter.
 */
public class PinyinComparator implements Comparator<SortModel> {

	@Override
	public int compare(SortModel o1, SortModel o2) {
		if (o1.getSortLetters().equals(o2.getSortLetters())) {
			CharacterParser characterParser = CharacterParser.getInstance();
			return characterParser.getSelling(o1.getName()).compareToIgnoreCase(characterParser.getSelling(o2.getName()));
		} else if (o1.getSortLetters().equals("#")) {
			return 1;
		} else if (o2.getSortLetters().equals("#")) {
			return -1;
		}
		return o1.getSortLetters().compareTo(o2.getSortLetters());
	}
}
