/*
 * Holds a fixed JSON list of Italian provinces and turns it into Kotlin objects on demand. Each
 * entry has a town name, a two-letter province code and a region. Province is the row type,
 * PROVINCES_JSON is the embedded text, and getProvinceList decodes that text with a Json instance
 * the caller supplies, on the IO dispatcher. Nothing is cached: every call parses the whole string
 * again and returns a new list, so any reuse depends on the caller keeping the returned list.
 */
package it.alriro.database

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The object keeps no mutable state; it reads only a compile-time constant, so concurrent calls to
 * getProvinceList do not interfere with each other.
 */
object ProvinceJsonDataset {

    @Serializable
    data class Province(val town: String, val province: String, val region: String)

    /**
     * Being const, the string is assembled at compile time from the concatenated literals, and
     * other code can read it as raw text. Every object line ends in a comma and newline except the
     * last one before the closing bracket, because a trailing comma is not valid JSON and a
     * default Json rejects it. To add an entry, give the previous final line a comma. The newlines
     * are only whitespace to the parser. Accented characters such as ì, ü and é are ordinary
     * Kotlin string characters and come through decoding unchanged. Nothing checks that towns or
     * codes are unique, and the same text may appear as both town and region, as with the Aosta
     * entry.
     */
    const val  PROVINCES_JSON =
        "[\n" +
                "{\"town\":\"Agrigento\",\"province\":\"AG\",\"region\":\"Sicilia\"},\n" +
                "{\"town\":\"Alessandria\",\"province\":\"AL\",\"region\":\"Piemonte\"},\n" +
                "{\"town\":\"Ancona\",\"province\":\"AN\",\"region\":\"Marche\"},\n" +
                "{\"town\":\"Arezzo\",\"province\":\"AR\",\"region\":\"Toscana\"},\n" +
                "{\"town\":\"Ascoli Piceno\",\"province\":\"AP\",\"region\":\"Marche\"},\n" +
                "{\"town\":\"Asti\",\"province\":\"AT\",\"region\":\"Piemonte\"},\n" +
                "{\"town\":\"Avellino\",\"province\":\"AV\",\"region\":\"Campania\"},\n" +
                "{\"town\":\"Bari\",\"province\":\"BA\",\"region\":\"Puglia\"},\n" +
                "{\"town\":\"Barletta-Andria-Trani\",\"province\":\"BT\",\"region\":\"Puglia\"},\n" +
                "{\"town\":\"Belluno\",\"province\":\"BL\",\"region\":\"Veneto\"},\n" +
                "{\"town\":\"Benevento\",\"province\":\"BN\",\"region\":\"Campania\"},\n" +
                "{\"town\":\"Bergamo\",\"province\":\"BG\",\"region\":\"Lombardia\"},\n" +
                "{\"town\":\"Biella\",\"province\":\"BI\",\"region\":\"Piemonte\"},\n" +
                "{\"town\":\"Bologna\",\"province\":\"BO\",\"region\":\"Emilia-Romagna\"},\n" +
                "{\"town\":\"Bolzano/Bozen\",\"province\":\"BZ\",\"region\":\"Trentino-Alto Adige/Südtirol\"},\n" +
                "{\"town\":\"Brescia\",\"province\":\"BS\",\"region\":\"Lombardia\"},\n" +
                "{\"town\":\"Brindisi\",\"province\":\"BR\",\"region\":\"Puglia\"},\n" +
                "{\"town\":\"Cagliari\",\"province\":\"CA\",\"region\":\"Sardegna\"},\n" +
                "{\"town\":\"Caltanissetta\",\"province\":\"CL\",\"region\":\"Sicilia\"},\n" +
                "{\"town\":\"Campobasso\",\"province\":\"CB\",\"region\":\"Molise\"},\n" +
                "{\"town\":\"Caserta\",\"province\":\"CE\",\"region\":\"Campania\"},\n" +
                "{\"town\":\"Catania\",\"province\":\"CT\",\"region\":\"Sicilia\"},\n" +
                "{\"town\":\"Catanzaro\",\"province\":\"CZ\",\"region\":\"Calabria\"},\n" +
                "{\"town\":\"Chieti\",\"province\":\"CH\",\"region\":\"Abruzzo\"},\n" +
                "{\"town\":\"Como\",\"province\":\"CO\",\"region\":\"Lombardia\"},\n" +
                "{\"town\":\"Cosenza\",\"province\":\"CS\",\"region\":\"Calabria\"},\n" +
                "{\"town\":\"Cremona\",\"province\":\"CR\",\"region\":\"Lombardia\"},\n" +
                "{\"town\":\"Crotone\",\"province\":\"KR\",\"region\":\"Calabria\"},\n" +
                "{\"town\":\"Cuneo\",\"province\":\"CN\",\"region\":\"Piemonte\"},\n" +
                "{\"town\":\"Enna\",\"province\":\"EN\",\"region\":\"Sicilia\"},\n" +
                "{\"town\":\"Fermo\",\"province\":\"FM\",\"region\":\"Marche\"},\n" +
                "{\"town\":\"Ferrara\",\"province\":\"FE\",\"region\":\"Emilia-Romagna\"},\n" +
                "{\"town\":\"Firenze\",\"province\":\"FI\",\"region\":\"Toscana\"},\n" +
                "{\"town\":\"Foggia\",\"province\":\"FG\",\"region\":\"Puglia\"},\n" +
                "{\"town\":\"Forlì-Cesena\",\"province\":\"FC\",\"region\":\"Emilia-Romagna\"},\n" +
                "{\"town\":\"Frosinone\",\"province\":\"FR\",\"region\":\"Lazio\"},\n" +
                "{\"town\":\"Genova\",\"province\":\"GE\",\"region\":\"Liguria\"},\n" +
                "{\"town\":\"Gorizia\",\"province\":\"GO\",\"region\":\"Friuli-Venezia Giulia\"},\n" +
                "{\"town\":\"Grosseto\",\"province\":\"GR\",\"region\":\"Toscana\"},\n" +
                "{\"town\":\"Imperia\",\"province\":\"IM\",\"region\":\"Liguria\"},\n" +
                "{\"town\":\"Isernia\",\"province\":\"IS\",\"region\":\"Molise\"},\n" +
                "{\"town\":\"L'Aquila\",\"province\":\"AQ\",\"region\":\"Abruzzo\"},\n" +
                "{\"town\":\"La Spezia\",\"province\":\"SP\",\"region\":\"Liguria\"},\n" +
                "{\"town\":\"Latina\",\"province\":\"LT\",\"region\":\"Lazio\"},\n" +
                "{\"town\":\"Lecce\",\"province\":\"LE\",\"region\":\"Puglia\"},\n" +
                "{\"town\":\"Lecco\",\"province\":\"LC\",\"region\":\"Lombardia\"},\n" +
                "{\"town\":\"Livorno\",\"province\":\"LI\",\"region\":\"Toscana\"},\n" +
                "{\"town\":\"Lodi\",\"province\":\"LO\",\"region\":\"Lombardia\"},\n" +
                "{\"town\":\"Lucca\",\"province\":\"LU\",\"region\":\"Toscana\"},\n" +
                "{\"town\":\"Macerata\",\"province\":\"MC\",\"region\":\"Marche\"},\n" +
                "{\"town\":\"Mantova\",\"province\":\"MN\",\"region\":\"Lombardia\"},\n" +
                "{\"town\":\"Massa-Carrara\",\"province\":\"MS\",\"region\":\"Toscana\"},\n" +
                "{\"town\":\"Matera\",\"province\":\"MT\",\"region\":\"Basilicata\"},\n" +
                "{\"town\":\"Messina\",\"province\":\"ME\",\"region\":\"Sicilia\"},\n" +
                "{\"town\":\"Milano\",\"province\":\"MI\",\"region\":\"Lombardia\"},\n" +
                "{\"town\":\"Modena\",\"province\":\"MO\",\"region\":\"Emilia-Romagna\"},\n" +
                "{\"town\":\"Monza e della Brianza\",\"province\":\"MB\",\"region\":\"Lombardia\"},\n" +
                "{\"town\":\"Napoli\",\"province\":\"NA\",\"region\":\"Campania\"},\n" +
                "{\"town\":\"Novara\",\"province\":\"NO\",\"region\":\"Piemonte\"},\n" +
                "{\"town\":\"Nuoro\",\"province\":\"NU\",\"region\":\"Sardegna\"},\n" +
                "{\"town\":\"Oristano\",\"province\":\"OR\",\"region\":\"Sardegna\"},\n" +
                "{\"town\":\"Padova\",\"province\":\"PD\",\"region\":\"Veneto\"},\n" +
                "{\"town\":\"Palermo\",\"province\":\"PA\",\"region\":\"Sicilia\"},\n" +
                "{\"town\":\"Parma\",\"province\":\"PR\",\"region\":\"Emilia-Romagna\"},\n" +
                "{\"town\":\"Pavia\",\"province\":\"PV\",\"region\":\"Lombardia\"},\n" +
                "{\"town\":\"Perugia\",\"province\":\"PG\",\"region\":\"Umbria\"},\n" +
                "{\"town\":\"Pesaro e Urbino\",\"province\":\"PU\",\"region\":\"Marche\"},\n" +
                "{\"town\":\"Pescara\",\"province\":\"PE\",\"region\":\"Abruzzo\"},\n" +
                "{\"town\":\"Piacenza\",\"province\":\"PC\",\"region\":\"Emilia-Romagna\"},\n" +
                "{\"town\":\"Pisa\",\"province\":\"PI\",\"region\":\"Toscana\"},\n" +
                "{\"town\":\"Pistoia\",\"province\":\"PT\",\"region\":\"Toscana\"},\n" +
                "{\"town\":\"Pordenone\",\"province\":\"PN\",\"region\":\"Friuli-Venezia Giulia\"},\n" +
                "{\"town\":\"Potenza\",\"province\":\"PZ\",\"region\":\"Basilicata\"},\n" +
                "{\"town\":\"Prato\",\"province\":\"PO\",\"region\":\"Toscana\"},\n" +
                "{\"town\":\"Ragusa\",\"province\":\"RG\",\"region\":\"Sicilia\"},\n" +
                "{\"town\":\"Ravenna\",\"province\":\"RA\",\"region\":\"Emilia-Romagna\"},\n" +
                "{\"town\":\"Reggio di Calabria\",\"province\":\"RC\",\"region\":\"Calabria\"},\n" +
                "{\"town\":\"Reggio nell'Emilia\",\"province\":\"RE\",\"region\":\"Emilia-Romagna\"},\n" +
                "{\"town\":\"Rieti\",\"province\":\"RI\",\"region\":\"Lazio\"},\n" +
                "{\"town\":\"Rimini\",\"province\":\"RN\",\"region\":\"Emilia-Romagna\"},\n" +
                "{\"town\":\"Roma\",\"province\":\"RM\",\"region\":\"Lazio\"},\n" +
                "{\"town\":\"Rovigo\",\"province\":\"RO\",\"region\":\"Veneto\"},\n" +
                "{\"town\":\"Salerno\",\"province\":\"SA\",\"region\":\"Campania\"},\n" +
                "{\"town\":\"Sassari\",\"province\":\"SS\",\"region\":\"Sardegna\"},\n" +
                "{\"town\":\"Savona\",\"province\":\"SV\",\"region\":\"Liguria\"},\n" +
                "{\"town\":\"Siena\",\"province\":\"SI\",\"region\":\"Toscana\"},\n" +
                "{\"town\":\"Siracusa\",\"province\":\"SR\",\"region\":\"Sicilia\"},\n" +
                "{\"town\":\"Sondrio\",\"province\":\"SO\",\"region\":\"Lombardia\"},\n" +
                "{\"town\":\"Sud Sardegna\",\"province\":\"SU\",\"region\":\"Sardegna\"},\n" +
                "{\"town\":\"Taranto\",\"province\":\"TA\",\"region\":\"Puglia\"},\n" +
                "{\"town\":\"Teramo\",\"province\":\"TE\",\"region\":\"Abruzzo\"},\n" +
                "{\"town\":\"Terni\",\"province\":\"TR\",\"region\":\"Umbria\"},\n" +
                "{\"town\":\"Torino\",\"province\":\"TO\",\"region\":\"Piemonte\"},\n" +
                "{\"town\":\"Trapani\",\"province\":\"TP\",\"region\":\"Sicilia\"},\n" +
                "{\"town\":\"Trento\",\"province\":\"TN\",\"region\":\"Trentino-Alto Adige/Südtirol\"},\n" +
                "{\"town\":\"Treviso\",\"province\":\"TV\",\"region\":\"Veneto\"},\n" +
                "{\"town\":\"Trieste\",\"province\":\"TS\",\"region\":\"Friuli-Venezia Giulia\"},\n" +
                "{\"town\":\"Udine\",\"province\":\"UD\",\"region\":\"Friuli-Venezia Giulia\"},\n" +
                "{\"town\":\"Valle d'Aosta/Vallée d'Aoste\",\"province\":\"AO\",\"region\":\"Valle d'Aosta/Vallée d'Aoste\"},\n" +
                "{\"town\":\"Varese\",\"province\":\"VA\",\"region\":\"Lombardia\"},\n" +
                "{\"town\":\"Venezia\",\"province\":\"VE\",\"region\":\"Veneto\"},\n" +
                "{\"town\":\"Verbano-Cusio-Ossola\",\"province\":\"VB\",\"region\":\"Piemonte\"},\n" +
                "{\"town\":\"Vercelli\",\"province\":\"VC\",\"region\":\"Piemonte\"},\n" +
                "{\"town\":\"Verona\",\"province\":\"VR\",\"region\":\"Veneto\"},\n" +
                "{\"town\":\"Vibo Valentia\",\"province\":\"VV\",\"region\":\"Calabria\"},\n" +
                "{\"town\":\"Vicenza\",\"province\":\"VI\",\"region\":\"Veneto\"},\n" +
                "{\"town\":\"Viterbo\",\"province\":\"VT\",\"region\":\"Lazio\"}\n" +
                "]"

    /**
     * This is internal and suspend, so it is callable only from this module and only from a
     * coroutine. Because the caller picks the Json configuration and the text uses exactly the
     * three declared keys, a strict default Json decodes it. The returned list keeps the order
     * written in the text, so its first element is the Agrigento entry and its last is the Viterbo
     * entry.
     */
    internal suspend fun getProvinceList(json: Json): List<Province> {
        // withContext runs the parse on the IO dispatcher's thread pool and then resumes the
        // caller in its own context with the decoded list. If the calling coroutine is cancelled,
        // withContext throws CancellationException instead of returning the list.
        return withContext(Dispatchers.IO) {
            // ListSerializer wraps the plugin-generated Province serializer so that the top-level
            // JSON array decodes straight into a List. If the Json instance rejects the text, the
            // exception from decodeFromString propagates out through withContext to the caller
            // unhandled.
            json.decodeFromString(ListSerializer(Province.serializer()),
                PROVINCES_JSON
            )
        }
    }
}
