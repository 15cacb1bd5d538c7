/*
 * Loads a province, city and district hierarchy from three comma-separated raw resources and
 * answers lookups by region code. build records the resource ids and parses in a fixed order,
 * provinces, then cities, then districts, because each later step finds its parent in what the
 * earlier step stored. Lookups use the first two characters of a code as the province key and the
 * first four as the city key.
 */
package com.qs.movementdetect.model;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProvinceParse {
	private static final String SPLIT_REGEX = ",";
	private Map<String, Province> provincesmap;
	private List<Province> provinces;
	private Context mContext;
	private int province_id;
	private int cities_id;
	private int districts_id;
	
	/**
	 * Parsing runs inside build, so the returned object is ready for lookups; the private
	 * constructor leaves this as the only way to create one.
	 */
	public static ProvinceParse build(Context context, int provinresid, int cityresid, int dsitrictsresid){
		ProvinceParse provinceParse = new ProvinceParse();
		provinceParse.mContext = context;
		provinceParse.province_id = provinresid;
		provinceParse.cities_id = cityresid;
		provinceParse.districts_id = dsitrictsresid;
		provinceParse.parse();
		return provinceParse;
	}
	
	/**
	 * An IOException stops the remaining steps and is only printed, so the hierarchy can be left
	 * partly loaded.
	 */
	private void parse(){
		try {
			parseProvince();
			parseCity();
			parseDistrict();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each line must be name,code; lines with another field count are skipped. The map key is the
	 * code text, so a line ending in 11 is stored under "11".
	 */
	private void parseProvince() throws IOException {
		List<String> lines = readLine(mContext, province_id);
		Province province;
		provinces = new ArrayList<>();
		provincesmap = new HashMap<>();
		for(String line : lines){
			String[] arr = splitLine(line, SPLIT_REGEX);
			if(arr.length==2){
				province = new Province(arr[0],Integer.parseInt(arr[1]));
				provincesmap.put(arr[1], province);
				provinces.add(province);
			}
		}
	}

	/**
	 * City lines hold province code, city code and two text fields; the province must already be
	 * in provincesmap, otherwise the lookup returns null and the add throws.
	 */
	private void parseCity() throws IOException {
		Province province;
		City city;
		List<String> lines = readLine(mContext, cities_id);
		for(String line : lines){
			String[] arr = splitLine(line, SPLIT_REGEX);
			
			if(arr.length==4){
				city = new City(Integer.parseInt(arr[0]),Integer.parseInt(arr[1]), arr[2],arr[3]);
				province = provincesmap.get(arr[0]);
				province.getCities().add(city);
				province.getCitiesmap().put(arr[1], city);
				
			}
		}
	}

	private void parseDistrict() throws IOException {
		District district;
		City city;
		List<String> lines = readLine(mContext, districts_id);
		for(String line : lines){
			String[] arr = splitLine(line, SPLIT_REGEX);
			
			if(arr.length==3){
				district = new District(Integer.parseInt(arr[0]),
						Integer.parseInt(arr[1]), arr[2]);
				// A city code's first two characters are its province key, e.g. city 1101 is found
				// under province 11.
				String pid = arr[0].substring(0,2);
				city = provincesmap.get(pid).getCitiesmap().get(arr[0]);
				city.getDistricts().add(district);
				city.getDistrictsmap().put(arr[1], district);
			}
		}
	}

	public List<Province> getProvinces() {
		return provinces;
	}
	
	/**
	 * Codes shorter than two characters give null; longer ones, such as a six-character district
	 * code, resolve to their province.
	 */
	public Province getProvice(String code){
		Province province = null;		
		if(code.length()>=2){
			String id = code.substring(0,2);
			province = provincesmap.get(id);	
		}
		return province;
	}
	
	/**
	 * Needs at least four characters; an unknown province prefix makes the chained lookup throw
	 * instead of returning null.
	 */
	public City getCity(String code){
		City city = null;
		
		if(code.length()>=4){
			String pid = code.substring(0,2);
			String cid = code.substring(0,4);
			city = provincesmap.get(pid).getCitiesmap().get(cid);
		}
		return city;
	}
	
	/**
	 * Only a code of exactly six characters is resolved, through the province and city maps in
	 * turn, e.g. 110101 uses keys 11 and 1101.
	 */
	public District getDistrict(String code){
		District district = null;
		
		if(code.length()==6){
			String pid = code.substring(0,2);
			String cid = code.substring(0,4);
			district = provincesmap.get(pid).getCitiesmap().get(cid).getDistrictsmap().get(code);
		}
		return district;
	}

	private static String[] splitLine(String line, String regx) {
		return line.split(regx);
	}

	/**
	 * Reads the whole raw resource as UTF-8 into memory, one list entry per line.
	 */
	private static List<String> readLine(Context context, int res)
			throws IOException {
		InputStream reader = context.getResources().openRawResource(res);
		BufferedReader bReader = new BufferedReader(new InputStreamReader(
				reader, "UTF8"));
		String line = null;
		List<String> lineList = new ArrayList<String>();
		while ((line = bReader.readLine()) != null) {
			lineList.add(line);
		}
		bReader.close();
		return lineList;
	}

	private ProvinceParse() {
		super();
	}
	
}
