package settings

typealias AppSettings = utils.AppSettings
