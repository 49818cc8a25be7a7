/*
 * Holds a region's nested cities and their academies, and flattens them into lists of names for
 * display.
 */
package net.valvizo.ask.data.model

class RegionModel {
    var code: String? = null
    var name: String? = null
    var city: MutableList<City>? = null

    class City {
        var code: String? = null
        var name: String? = null
        var academy: MutableList<Academy>? = null
    }

    class Academy {
        var code: String? = null
        var name: String? = null
        var email: String? = null
        var phoneNumber: String? = null
    }

    fun getCityList(): ArrayList<String> {
        val cityList = arrayListOf<String>()
        // Each city adds exactly one entry, so a city with no name becomes "-" rather than being
        // skipped.
        city?.forEach { city ->
            cityList.add(city.name ?: "-")
        }
        return cityList
    }

    fun getAcademyList(cityName: String): ArrayList<String> {
        val academyList = arrayListOf<String>()
        // Only the first city with a matching name is used; no match or null lists yield an empty
        // list.
        city?.firstOrNull { it.name == cityName }
            ?.apply {
                academy?.forEach { academy ->
                    academyList.add(academy.name ?: "-")
                }
            }
        return academyList
    }
}
