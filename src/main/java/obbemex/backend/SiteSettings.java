/*
 * Keeps per-site settings: site identity, currency code, and area and weight units with their
 * conversion factors, loaded through the registry's localdata queries. The constructor taking a
 * site code also loads site data; both then load the conversions and publish them as
 * locAreaConversion and locWeightConversion, besides the areaConv and weightConv values each
 * loader puts. backend must be set before any loader runs, since every query and put goes through
 * it.
 */
package obbemex.backend;

public class SiteSettings
{
    public BackendContext backend;
    public String siteId="",region="",district="";
    public boolean enabled=false;
    public String weightUnit = "", areaUnit="ha", siteKey="";
    /**
     * Before loading, weight conversion is 0 and area conversion 1; the loaders replace both.
     */
    public double weightConversion=0, areaConversion=1;
    public String currencyCode = "PHP";



    public SiteSettings(String wUnit,String aUnit, BackendContext domain)
    {
        initFromConfig( wUnit,aUnit, domain);
    }

    public SiteSettings(String site,String wUnit,String aUnit, BackendContext domain)
    {
        initWithSiteCode( site,wUnit,aUnit, domain);
    }

    public double convertArea(double hectare)
    {
        return UnitMath.convert(hectare,areaConversion);
    }

    public String getSiteId()
    {
        return siteId;
    }


    public String currencyFor(Localization... localization)
    {
        // Translates only when exactly one Localization is passed; zero or several return the raw
        // code.
        return (localization.length == 1) ? localization[0].translate(currencyCode) : currencyCode;
    }

    public String translatedCurrency()
    {
        return backend.translate(currencyCode);
    }

    public void loadSiteData(String site)
    {
        try
        {
            String[][] b= querySiteData(site);
            // A null result keeps the defaults; any exception, such as from an empty result or a
            // short row, is ignored, and fields already assigned stay set.
            if(b!=null)
            {
                this.siteId=b[0][0];
                this.region=b[0][1];
                this.district=b[0][2];
                this.currencyCode=b[0][3];
            }
        }
        catch(Exception e )
        {

       }
    }

    /** Retrieves the weight conversion for the locality from the database.
        If there's none in the database, weight conversion defaults to sack.
    */
    public void loadWeightConversion(String wUnit)
    {
        String[][] ans= querySiteWeight(wUnit);

        if (ans != null && ans.length!=0)
        {
            this.weightUnit=ans[0][0];
            // A factor that does not parse throws here, after weightUnit has already been
            // replaced.
            this.weightConversion=Double.parseDouble(ans[0][1]);
        }
        else
        {
            this.weightUnit="sack";
            // 50 is the fallback factor paired with the sack unit.
            this.weightConversion=50D;
        }


        backend.put("weightConv",weightConversion);
    }


    public double convertWeight(double kg)
    {
        return UnitMath.convertInverse(kg,weightConversion);
    }

    public String areaUnitFor(Localization... localization)
    {
        return localization.length==1? localization[0].translate(areaUnit): areaUnit;
    }

    public String translatedAreaUnit()
    {
        return backend.translate(areaUnit);

    }


    /** Retrieves the area conversion for the locality from the database.
        If there's none in the database, area conversion defaults to ha.
    */
    public void loadAreaConversion(String aUnit)
    {
        String[][] ans= querySiteArea(aUnit);

        if (ans != null && ans.length!=0)
        {
            this.areaUnit=ans[0][0];
            this.areaConversion=Double.parseDouble(ans[0][1]);
        }
        else
        {
            this.areaUnit="ha";
            this.areaConversion=1D;
        }

        // areaConv is published on both the found and the fallback path.
        backend.put("areaConv",areaConversion);
    }

    public String weightUnitFor(Localization... localization)
    {
        return localization.length==1?localization[0].translate(weightUnit):weightUnit;
    }

    public String getDistrict()
    {
        return this.district;
    }

    public String[][] querySiteData(String siteId)
    {
        return backend.registry.queryDefaultAlternate("localdata_sitedata", new Object[] {siteId});
    }

    public String getRegion()
    {
        return this.region;
    }

    public String[][] querySiteArea(String id)
    {
        return backend.registry.queryDefaultAlternate("localdata_sitearea", new Object[] {id});
    }

    public double getAreaConversion()
    {
        return areaConversion;
    }

    public String[][] querySiteWeight(String id)
    {
        return backend.registry.queryDefaultAlternate("localdata_siteweight", new Object[] {id});
    }

    public String getSiteKey()
    {
        return siteKey;
    }

    public double getWeightConversion()
    {
        return this.weightConversion;
    }

    /**
     * Reloads the site data and the unit conversions.
     */
    public void reloadSite()
    {
        // Reloads use the stored siteKey and the unit names now held, which the loaders set from
        // the first database row.
        loadSiteData(siteKey);
        loadAreaConversion(areaUnit);
        loadWeightConversion(weightUnit);
    }

    /**
     * Leaves siteKey, siteId, region and district at their defaults.
     */
    public void initFromConfig(String wUnit, String aUnit, BackendContext domain)
    {
        this.backend=domain;
        loadAreaConversion(aUnit);
        loadWeightConversion(wUnit);
        backend.putAll(new Object[]{"locAreaConversion",areaConversion,"locWeightConversion",weightConversion});
    }

    public void initWithSiteCode(String site,String wUnit, String aUnit, BackendContext domain)
    {
        this.backend=domain;
        // reloadSite reads siteKey later to reload the same site.
        this.siteKey = site;
        loadSiteData(site);
        loadAreaConversion(aUnit);
        loadWeightConversion(wUnit);
        backend.putAll(new Object[]{"locAreaConversion",areaConversion,"locWeightConversion",weightConversion});
    }



}
