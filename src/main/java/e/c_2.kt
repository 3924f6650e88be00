package e

import androidx.activity.result.contract.ActivityResultContracts

typealias c_2 = ActivityResultContracts.StartActivityForResult
