package alnoria.common.code;

/**
 * One entry of a dictionary, history or favourites list; iDictType is the dictionary (0 or 1) a
 * history or favourite entry came from.
 */
public class WordInfo {
    /**
     * Text fields start empty rather than null. iDictType is 0 unless set.
     */
    public String sWord = "";
    public String sWordOrder = "";
    public String sPhonetic = "";
    public String sPhoneticOrder = "";
    public int iDictType;

    public String getWord() {
        return sWord;
    }
}
