// Stands in for tapir-json-play (sttp.tapir.json.play): `import sttp.tapir.json.play._` gives the members of TapirJsonPlay.
package sttp.tapir.json

package object play extends TapirJsonPlay
