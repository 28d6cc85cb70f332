package com.lormelin.picker;

import com.mukesh.countrypicker.fragments.CountryPicker;
import com.mukesh.countrypicker.models.Country;

import java.util.ArrayList;

/**
 * This class was added to extend of the library country picker
 */

public class LormelinCountryPicker extends CountryPicker{

   /**
    * The returned picker lists only one entry, coded "all" and named after the title; no other
    * countries are added here.
    */
   public static CountryPicker create(String title){

       //Add item all (creating item)
       Country all = new Country();
       all.setCode("all");
       all.setName(title);

       //This array will pass to the country picker
       ArrayList<Country> contriesList = new ArrayList<Country>();

       //this item will add to array in first position
       contriesList.add(contriesList.size(), all);

       return CountryPicker.newInstance(title, contriesList);



   }
}
