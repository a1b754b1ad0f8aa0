package com.callanex.manage;

public class CountryCodes {

    /**
     * Paired by index with countrynames, so both arrays must keep the same length and order (27
     * entries).
     */
    private static final int[] countrycodes = new int[] { 242, 246, 264, 268, 284, 340, 345, 441, 473, 649, 664, 670, 671, 684, 721, 758, 767, 784, 787, 809, 829,  849, 868, 869, 876, 658, 939};
    private static final String[] countrynames = new String[] {"BS", "BB", "AI", "AG","VG", "VI", "KY", "BM", "GD", "TC", "MS", "MP",  "GU", "AS", "SX", "LC", "DM", "VC", "PR", "DO", "DO", "DO", "TT", "KN", "JM", "JM", "PR"};

    /**
     * Linear lookup, for example 876 gives "JM". Any unlisted number, such as 212, falls back to
     * "US".
     */
    public static String getName(int n){
        for(int i = 0; i < countrycodes.length; i++){
            if(countrycodes[i] == n) return countrynames[i];
        }
        return "US";
    }

}
