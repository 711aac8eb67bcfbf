// Stand-in for the catalogue host (see README): serves the files of stubs/catalog over HTTPS on
// loopback. In JSON files, HOST becomes this server's host and port.
package stubs

import java.io.File

class CatalogHost(dir: File = File("stubs/catalog")) : LoopbackHttps({ exchange ->
    val file = File(dir, exchange.requestURI.path.removePrefix("/"))
    when {
        !file.isFile -> exchange.answer(404, ByteArray(0))
        file.name.endsWith(".json") -> exchange.answer(200, file.readText().replace("HOST", "localhost:${exchange.localAddress.port}").toByteArray())
        else -> exchange.answer(200, file.readBytes())
    }
}) {
    /** The catalogue's address, for the club.catalog.url setting. */
    val catalogUrl: String get() = "$base/apps.json"
}
