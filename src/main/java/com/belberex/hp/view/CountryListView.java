package com.belberex.hp.view;

import android.content.Context;
import android.util.AttributeSet;

import com.belberex.hp.bean.StaticCountryRules;
import com.belberex.hp.view.sortlistview.CharacterParser;
import com.belberex.hp.view.sortlistview.PinyinComparator;
import com.belberex.hp.view.sortlistview.SortModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Countries with their international dialling codes, grouped under the first letter of the name
 * (its pinyin for Chinese names) in the phone's language, A to Z and then "#".
 */
public class CountryListView extends GroupListView {

	/**
	 * The regions each dialling code of StaticCountryRules is named after: ISO 3166 region code
	 * followed by the dialling code, without "+". The codes listed are those of StaticCountryRules.
	 */
	private static final String REGIONS = "AC247,AD376,AE971,AF93,AG1268,AI1264,AL355,AM374,AN599,"
			+ "AO244,AR54,AS684,AT43,AU61,AZ994,"
			+ "BB1246,BD880,BE32,BF226,BG359,BH973,BI257,BJ229,BM1441,BN673,BO591,BR55,BS1242,BW267,BY375,"
			+ "BZ501,CA1,CD243,CF236,CG242,CH41,CI225,CK682,CL56,CM237,CN86,CO57,CR506,CU53,CY357,CZ420,"
			+ "DE49,DJ253,DK45,DO1809,DZ213,EC593,EE372,EG20,ES34,ET251,FI358,FJ679,FR33,FR331,GA241,GB44,"
			+ "GE995,GF594,GH233,GI350,GM220,GN224,GR30,GT502,GU1671,GY592,HK852,HN504,HT509,HU36,ID62,"
			+ "IE353,IL972,IN91,IQ964,IR98,IS354,IT39,JM1876,JO962,JP81,KE254,KH855,KP850,KR82,KW965,"
			+ "KY1345,KZ7,LA856,LB961,LC1758,LI423,LK94,LR231,LS266,LT370,LU352,LV371,LY218,MA212,MC377,"
			+ "MD373,MG261,ML223,MM95,MN976,MO853,MP1670,MQ596,MS1664,MT356,MU230,MV960,MW265,MX52,MY60,"
			+ "MZ258,NA264,NE227,NG234,NI505,NL31,NO47,NP977,NR674,NZ64,OM968,PA507,PE51,PF689,PG675,PH63,"
			+ "PK92,PL48,PM327,PR1787,PT351,PY595,QA974,RE262,RO40,RS381,RU7,SA966,SB677,SC248,SD249,SE46,"
			+ "SG65,SI386,SK421,SL232,SM378,SN221,SO252,SR597,ST239,SV503,SY963,SZ268,TD235,TG228,TH66,"
			+ "TJ992,TM993,TN216,TO676,TR90,TW886,TZ255,UA380,UG256,US1,UY598,VC1784,VC1890,VE58,VN84,"
			+ "WS685,YE967,YT262,ZA27,ZM260,ZW263";

	/**
	 * countries[g][i] is {name, code} of item i of group g.
	 */
	private String[][][] countries;

	public CountryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		CharacterParser characterParser = CharacterParser.getInstance();
		Map<String, List<String>> regions = new HashMap<String, List<String>>();
		for (String entry : REGIONS.split(",")) {
			if (!regions.containsKey(entry.substring(2))) {
				regions.put(entry.substring(2), new ArrayList<String>());
			}
			regions.get(entry.substring(2)).add(entry.substring(0, 2));
		}
		// One row per region of each code the phone-number rules know.
		Map<SortModel, String> codes = new HashMap<SortModel, String>();
		List<SortModel> list = new ArrayList<SortModel>();
		for (String code : StaticCountryRules.load().keySet()) {
			for (String region : regions.get(code)) {
				SortModel country = new SortModel();
				country.setName(new Locale("", region).getDisplayCountry());
				String letter = characterParser.getSelling(country.getName()).substring(0, 1).toUpperCase();
				country.setSortLetters(letter.matches("[A-Z]") ? letter : "#");
				codes.put(country, code);
				list.add(country);
			}
		}
		Collections.sort(list, new PinyinComparator());

		// The sorted list is cut into one group per letter.
		List<String> titles = new ArrayList<String>();
		List<List<SortModel>> groups = new ArrayList<List<SortModel>>();
		for (SortModel country : list) {
			if (titles.isEmpty() || !titles.get(titles.size() - 1).equals(country.getSortLetters())) {
				titles.add(country.getSortLetters());
				groups.add(new ArrayList<SortModel>());
			}
			groups.get(groups.size() - 1).add(country);
		}
		countries = new String[groups.size()][][];
		String[][] items = new String[groups.size()][];
		for (int g = 0; g < groups.size(); g++) {
			countries[g] = new String[groups.get(g).size()][];
			items[g] = new String[groups.get(g).size()];
			for (int i = 0; i < items[g].length; i++) {
				SortModel country = groups.get(g).get(i);
				countries[g][i] = new String[] { country.getName(), codes.get(country) };
				items[g][i] = country.getName() + "  +" + codes.get(country);
			}
		}
		setGroups(titles.toArray(new String[titles.size()]), items);
	}

	/**
	 * {name, code} of the item, or null when the position holds no country (e.g. a title row).
	 */
	public String[] getCountry(int groupPosition, int itemPosition) {
		if (groupPosition < 0 || groupPosition >= countries.length || itemPosition < 0
				|| itemPosition >= countries[groupPosition].length) {
			return null;
		}
		return countries[groupPosition][itemPosition];
	}
}
