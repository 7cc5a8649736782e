/*
 * Serializable list of URL strings that holds no duplicates, keeps insertion order and is read by
 * index.
 */
package it.csystem.android.pess.elios.push;

import java.io.Serializable;
import java.util.ArrayList;

public class RemovedServerList implements Serializable {
    private static final long serialVersionUID = 3238356943015626951L;

    private ArrayList<String> arUrlList = new ArrayList<>();

    /**
     * Adding a URL already present changes nothing; the argument is returned either way.
     */
    public String addItem(String sUrl)
    {
        if (!arUrlList.contains(sUrl))
            arUrlList.add(sUrl);
        return sUrl;
    }

    public boolean removeItem(String sUrl)
    {
        return arUrlList.remove(sUrl);
    }

    public int getCnt()
    {
        return arUrlList.size();
    }

    /**
     * An index out of range yields null instead of an exception.
     */
    public String getItem(int n)
    {
        String ret = null;
        try {
            ret = arUrlList.get(n);
        }
        catch (Exception ex) {
        }
        return ret;
    }
}
