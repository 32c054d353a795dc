/*
 * Defines an activity-result contract that starts the given activity with a Serializable input and
 * reads back a Serializable output. Both travel under the one extra key. When the result carries
 * no such extra, the caller's unexpectedIntent callback supplies the output, so parseResult never
 * returns null.
 */
package app.reference

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import java.io.Serializable

open class SerializableResultContract<Input : Serializable, OutPut : Serializable, A : AppCompatActivity>(
    private val ActivityClass : Class<A>,
    val unexpectedIntent: (msg: String) -> OutPut) : ActivityResultContract<Input, OutPut>() {


    companion object {
        @JvmStatic
        val key: String = "ResultContractInputOutputParsingKey"
    }

    override fun createIntent(context: Context, input: Input): Intent {
        val intent = Intent(context, ActivityClass)
        intent.putExtra(key, input)
        return intent
    }

    @Suppress("UNCHECKED_CAST")
    override fun parseResult(resultCode: Int, intent: Intent?): OutPut {
        val serializableContent = intent?.getSerializableExtra(key)
        // The resultCode is ignored; only a Serializable extra in the returned intent decides the
        // branch.
        return if(serializableContent as? Serializable ==null) {
            unexpectedIntent("${this}: received unexpected intent: $intent")
        } else {
            serializableContent as OutPut
        }
    }


}
