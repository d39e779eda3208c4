// Stands in for tapir-refined (sttp.tapir.codec.refined): `import sttp.tapir.codec.refined._` gives the members of TapirCodecRefined.
package sttp.tapir.codec

package object refined extends TapirCodecRefined
